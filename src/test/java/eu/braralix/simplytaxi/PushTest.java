/*
 * Simulates pushes reaching the app, either as a broadcast with the legacy receive action or as an
 * event started on MyFirebaseMessagingService, and checks what follows: the dialog activity, the
 * notification and its tap intent, the sound given to the media player and the speech service.
 * Each test idles the main looper after sending, so queued receivers and handlers have run before
 * anything is asserted. setUp records every sound source the app hands to a media player.
 */
package eu.braralix.simplytaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.braralix.simplytaxi.activities.DialogActivity;
import eu.braralix.simplytaxi.activities.MyFirebaseMessagingService;
import eu.braralix.simplytaxi.activities.ShellActivity;

/** J9: a push as Android delivers it, to the receiver or to the messaging service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    /**
     * Every data source given to a media player during the test, in order, filled by the provider
     * set in setUp.
     */
    private final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(100, 0) gives each source a 100 ms duration and no preparation delay, so any
        // sound loads.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    private static Intent push(String message, String read, String sound) {
        // setPackage limits delivery to this app's components; read and sound are optional, and
        // the third test sends a push with neither.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("eu.braralix.simplytaxi")
                .putExtra("gcm.notification.body", message).putExtra("url", "https://mob.cabline.example/course.php")
                .putExtra("read", read).putExtra("sound", sound);
    }

    private Notification onlyNotification() {
        // Fails unless exactly one notification is posted, so a duplicate from one push would be
        // caught.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void broadcastShowsDialogNotificationSoundAndSpeech() throws Exception {
        app.sendBroadcast(push("Course au 12 rue Haute", "yes", "noradio"));
        // The receiver only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Course au 12 rue Haute", dialog.getStringExtra("message"));

        Notification notification = onlyNotification();
        assertEquals("Cab Line", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Course au 12 rue Haute", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent carries the push url under HOME_URL_KEY, whereas the dialog's positive
        // button passes it as intent data, as the cancel test shows.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ShellActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://mob.cabline.example/course.php", tap.getStringExtra(ShellActivity.HOME_URL_KEY));
        // The sound extra names a raw resource of the app, here noradio, and it must be the only
        // source played.
        assertEquals(Collections.singletonList(DataSource.toDataSource(app, Uri.parse("android.resource://eu.braralix.simplytaxi/raw/noradio"))), sounds);

        Intent speech = shadowOf(app).getNextStartedService();
        assertEquals(TextToSpeechService.class.getName(), speech.getComponent().getClassName());
        // The service is built from the very intent the receiver started, so it gets the same
        // extras.
        ServiceController<TextToSpeechService> service = Robolectric.buildService(TextToSpeechService.class, speech).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech waits for the engine: only after onInit reports SUCCESS is the message spoken, in
        // French.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Course au 12 rue Haute", tts.getLastSpokenText());
        assertEquals(Locale.FRENCH, tts.getCurrentLanguage());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // The service stops itself only when the utterance with id push_message is done, so it
        // stays alive while speaking.
        tts.getUtteranceProgressListener().onDone("push_message");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void emptySoundIsTheDefaultOneAndReadNoIsSilent() {
        app.sendBroadcast(push("Bonjour", "no", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))), sounds);
        // With read set to no, no service start is queued at all.
        assertNull(shadowOf(app).getNextStartedService());
        onlyNotification();
    }

    @Test
    public void pushesWithoutReadOrSoundOrALoadableSoundAreShownEachWithItsUrl() {
        // A provider returning null leaves every sound unloadable, so notifications must still be
        // posted after the failure.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("eu.braralix.simplytaxi")
                .putExtra("gcm.notification.body", "Premier").putExtra("url", "https://mob.cabline.example/premier.php"));
        app.sendBroadcast(push("Second", "no", ""));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel simply_channel2 must exist once notifications are posted.
        assertNotNull(nm.getNotificationChannel("simply_channel2"));
        Set<String> urls = new HashSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Collecting urls in a set shows each push kept its own notification and url rather
            // than one replacing the other.
            urls.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra(ShellActivity.HOME_URL_KEY));
        }
        assertEquals(Set.of("https://mob.cabline.example/premier.php", "https://mob.cabline.example/course.php"), urls);
    }

    /**
     * Opens DialogActivity with the extras a push gives it, tied to the given notification id.
     */
    private static ActivityController<DialogActivity> dialog(int notificationId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogActivity.class).putExtra("message", "Bonjour")
                .putExtra("url", "https://mob.cabline.example/course.php").putExtra("notification_id", notificationId);
        return Robolectric.buildActivity(DialogActivity.class, intent).setup();
    }

    @Test
    public void dialogButtonsCancelTheNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification();
        // Notifications 7 and 8 are posted first so the dialogs' buttons have something to cancel.
        nm.notify(7, n);
        nm.notify(8, n);

        ActivityController<DialogActivity> voir = dialog(7);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bonjour", shadowOf(alert).getMessage().toString());
        // The positive button cancels its notification, opens the shell with the url as data and
        // finishes the dialog.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(7));
        Intent shell = shadowOf(voir.get()).getNextStartedActivity();
        assertEquals(ShellActivity.class.getName(), shell.getComponent().getClassName());
        assertEquals("https://mob.cabline.example/course.php", shell.getDataString());
        assertTrue(voir.get().isFinishing());

        ActivityController<DialogActivity> fermer = dialog(8);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(8));
        assertNull(shadowOf(fermer.get()).getNextStartedActivity());
        assertTrue(fermer.get().isFinishing());

        // Without a url, Voir opens the app on its home page.
        ActivityController<DialogActivity> noUrl = Robolectric.buildActivity(DialogActivity.class,
                new Intent(app, DialogActivity.class).putExtra("message", "Bonjour")).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A started activity is required here: without one this line fails with a
        // NullPointerException rather than an assertion.
        assertNull(shadowOf(noUrl.get()).getNextStartedActivity().getData());

        // A second push closes the dialog on screen.
        ActivityController<DialogActivity> first = dialog(9);
        // Dialog 9 is still on screen when this push arrives, and the push must finish it.
        app.sendBroadcast(push("Suivant", "no", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.get().isFinishing());
    }

    private void setForeground(boolean foreground) {
        // Replaces the running process list with one entry for this app, under its real pid and
        // uid, at foreground or cached importance, which decides whether the messaging service
        // shows the message.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        process.uid = Process.myUid();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void deliverToMessagingService(String message) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", message)
                .putExtra("url", "https://mob.cabline.example/course.php").putExtra("read", "no");
        // Started directly with the event intent, the service takes message, url and read from its
        // extras.
        Robolectric.buildService(MyFirebaseMessagingService.class, event).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagingServiceShowsForegroundMessagesOnly() {
        setForeground(false);
        deliverToMessagingService("Dans le fond");
        assertNull(shadowOf(app).getNextStartedActivity());

        setForeground(true);
        deliverToMessagingService("Au premier plan");
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals("Au premier plan", dialog.getStringExtra("message"));
        // onlyNotification also proves the background message posted nothing, since exactly one
        // notification exists after both deliveries.
        assertEquals("Au premier plan", onlyNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
