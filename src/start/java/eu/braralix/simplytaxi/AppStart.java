/*
 * Drives the app inside Robolectric from a text script. run starts the local servers, sets up the
 * host's audio, binds PositionService, launches the launcher activity, and then reads commands
 * until quit or the end of input. command acts on the WebView client, the JavaScript bridge, the
 * location manager, broadcasts, services, dialogs or the map. After each command, pass advances
 * looper time and real time, and followStartedActivities does the system's part for started
 * activities and services. screen then prints the view tree, the dialog, the map and the
 * notifications, while top, stack and map mirror the activity stack.
 */
package eu.braralix.simplytaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.Properties;

import eu.braralix.simplytaxi.activities.MapActivity;
import eu.braralix.simplytaxi.controllers.InfoWindowData;
import eu.braralix.simplytaxi.controllers.PositionService;
import fr.beldarel.service_smartvitale.BeldarelReader;
import fr.beldarel.service_smartvitale.CardImageBuilder;
import fr.beldarel.service_smartvitale.Tools;
import standins.ApiServer;
import standins.MapServer;
import standins.PositionReceiver;
import standins.RadioMember;
import standins.RadioRelay;
import standins.SimulatedReader;

/**
 * The app's start under its host, Robolectric: the stand-in servers of stubs/ run, the manifest's
 * launcher activity starts as a phone starts it, and each command read from the standard input
 * acts as the user, the page or the system would; after each one the screen is printed.
 * Commands: see HELP below.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Printed by command's default branch, that is, for any first word it does not match.
     */
    private static final String HELP = String.join("\n",
            "grant | deny                 answer the permission request",
            "cookie NAME=VALUE            the site sets a cookie",
            "page URL                     the WebView finishes loading URL",
            "link URL                     the page follows a link to URL",
            "js METHOD [ARG...]           the page calls the bridge jsi.METHOD(ARG...)",
            "fix LAT LON                  a location fix",
            "push MESSAGE|URL|READ|SOUND  a push reaches GcmBroadcastReceiver",
            "fcm MESSAGE|URL|READ|SOUND   a push reaches MyFirebaseMessagingService",
            "click TEXT                   click the dialog's button TEXT",
            "card FILE | card remove      a paired simulated reader reads the card image of FILE behind the",
            "                             licence check (e.g. stubs/data/card-example.properties); remove: out",
            "tap ID | tap TITLE           tap the view ID (button1: locate me, button2: reset) or the info window of marker TITLE",
            "move GROUP DRIVER LAT LON    the map API's driver DRIVER of GROUP moves (seen at the next refresh)",
            "back                         the back key",
            "launch [N]                   close the app and launch it again from the launcher, N times",
            "wait SECONDS                 let time pass",
            "member GROUP                 a radio member of your own joins GROUP (prints what it hears)",
            "member talk SECONDS          that member talks (a tone) for SECONDS",
            "records                      what the stand-in servers received",
            "screen | help | quit");

    /**
     * This is the head of stack, the activity that commands and screen act on.
     */
    private Activity top;
    /**
     * Holds the last real page URL. screen keeps it when the WebView's latest load was a
     * javascript: call.
     */
    private String pageUrl;
    /**
     * Resolved once in run and reused by the launch command.
     */
    private Intent launcher;
    /**
     * The last URL that notePageCall printed, so each load is printed only once.
     */
    private String lastPageCall;
    /**
     * How many "sound" log entries screen has already printed.
     */
    private int soundsShown;
    /**
     * Class names of the services treated as running, so followStartedServices starts each one
     * only once.
     */
    private final Set<String> running = new HashSet<>();
    /**
     * The activity controllers, with the top one at the head, where push and peek work.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * The member from the last "member GROUP" command. "member talk" uses this one.
     */
    private RadioMember member;
    /**
     * Bytes played by the host's AudioTrack. The audio listener adds to it, and pass reads and
     * resets it.
     */
    private final AtomicLong played = new AtomicLong();
    /**
     * The value of played at the previous step of pass. An unchanged value means playback has
     * paused.
     */
    private long playedSeen;
    /**
     * The reader paired by the last card command. It is stopped before a new one is paired.
     */
    private SimulatedReader cardReader;
    private BeldarelReader cardProcess;

    /** The map of the top MapActivity. */
    private GoogleMap map;

    @Test
    public void run() throws Exception {
        // A server that fails to start is reported, and the run goes on without it.
        start("api", ApiServer::start);
        start("position receiver", PositionReceiver::start);
        start("radio relay", RadioRelay::start);
        start("map", MapServer::start);
        // The host's media info: each sound lasts 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // The host's microphone hears a tone; what its speaker plays is reported in pass.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // A running sample index, so each read continues the tone instead of starting it over.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                RadioMember.tone(data, offset, size, sample);
                // There are two bytes per 16-bit sample, so a 3200-byte read advances 1600
                // samples.
                sample += size / 2;
                return size;
            }
        });
        // Summed across buffers; pass prints the total once a burst ends.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));

        Application app = RuntimeEnvironment.getApplication();
        // The system binds PositionService to whoever asks.
        ShellLauncher.bindPositionService();
        // PositionService is marked as running because it is bound here. followStartedServices
        // then never builds a second instance when the app starts it.
        running.add(PositionService.class.getName());
        launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity answering MAIN/LAUNCHER for this package. If there is none,
        // get(0) throws here.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        launch(launcher);
        screen();
        // Lets delayed posts of the first screen run before the second print.
        pass(1200);
        screen();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without an echo, so a script can
            // hold comments.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            // A failing command prints its exception and the loop goes on. The skipped
            // notePageCall still happens inside pass.
            try {
                command(line);
                notePageCall();
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // Every command, even one that failed, is followed by 300 ms of time, the system's
            // follow-up and a screen print.
            pass(300);
            followStartedActivities();
            screen();
        }
    }

    /**
     * Lets start take method references that throw checked exceptions.
     */
    private interface Starter {
        Object start() throws Exception;
    }

    private static void start(String name, Starter starter) {
        try {
            starter.start();
            System.out.println("[start] " + name + " running");
        } catch (Exception e) {
            System.out.println("[start] " + name + " not started here (" + e.getMessage() + ")");
        }
    }

    private void command(String line) throws Exception {
        // Splits only once. For example, "push a b|u" gives "push" and "a b|u", so rest keeps its
        // inner spaces.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "grant":
            case "deny":
                answerPermissions(words[0].equals("grant"));
                break;
            case "cookie":
                // rest is passed whole, for example "user_id=42", for the same site that
                // UserRegistrar reads its cookie from.
                CookieManager.getInstance().setCookie("https://mob.cabline.example/", rest);
                break;
            case "page":
                // Remembered so that screen shows this URL even though nothing is really loaded.
                pageUrl = rest;
                // Only the client's onPageFinished runs, and no page is fetched.
                shadowOf(webView()).getWebViewClient().onPageFinished(webView(), rest);
                break;
            case "link":
                // A false return from shouldOverrideUrlLoading means the WebView keeps the URL.
                System.out.println("stays in the WebView: " + !shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), rest));
                break;
            case "js":
                // Arguments are split on whitespace, so no single argument can contain a space.
                callBridge(rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                break;
            case "fix":
                String[] latLon = rest.split("\\s+");
                // The same location is fed to both providers, so it arrives whichever one
                // PositionService listens to.
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(latLon[0]));
                location.setLongitude(Double.parseDouble(latLon[1]));
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
                shadowOf(lm).simulateLocation(LocationManager.GPS_PROVIDER, location);
                shadowOf(lm).simulateLocation(LocationManager.NETWORK_PROVIDER, location);
                break;
            case "push":
                // The action matches the GCM receive broadcast, and setPackage limits delivery to
                // this app's receivers.
                RuntimeEnvironment.getApplication().sendBroadcast(pushIntent(rest).setAction("com.google.android.c2dm.intent.RECEIVE")
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
                break;
            case "fcm":
                Intent fcm = pushIntent(rest).setAction("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
                // Uses the first service the package declares for the Firebase messaging action.
                // If none is declared, get(0) throws.
                ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(fcm, 0).get(0);
                // A fresh service instance is created and started for each push, and it is not
                // added to running.
                Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(android.app.Service.class), fcm).create().startCommand(0, 1);
                break;
            case "click":
                // Quotes are stripped, so click "OK" and click OK match the same button.
                clickButton(rest.replace("\"", ""));
                break;
            case "card":
                card(rest);
                break;
            case "tap":
                // getIdentifier gives 0 for an unknown name, which sends the word to the marker
                // search instead. "tap button1" clicks a view, while "tap Station" looks for
                // markers titled Station.
                int id = top.getResources().getIdentifier(rest, "id", top.getPackageName());
                if (id != 0 && top.findViewById(id) != null) {
                    top.findViewById(id).performClick();
                } else if (map != null) {
                    for (Marker marker : map.getMarkers()) {
                        // Every marker with that title gets the info-window click, not just the
                        // first one.
                        if (rest.equals(marker.getTitle()) && map.getOnInfoWindowClickListener() != null) {
                            map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
                        }
                    }
                }
                break;
            case "move":
                String[] move = rest.split("\\s+");
                // Prints what moveDriver returns for GROUP, DRIVER, LAT and LON.
                System.out.println("moved: " + MapServer.start().moveDriver(move[0], move[1], Double.parseDouble(move[2]), Double.parseDouble(move[3])));
                break;
            case "launch":
                // Each round finishes every activity on the stack, closes them all, opens the
                // launcher activity again and lets 1.2 s pass. "launch 3" does this three times.
                for (int i = rest.isEmpty() ? 1 : Integer.parseInt(rest); i > 0; i--) {
                    for (ActivityController<? extends Activity> controller : stack) {
                        controller.get().finish();
                    }
                    closeFinished();
                    launch(launcher);
                    pass(1200);
                }
                break;
            case "back":
                // Only calls the activity's back handling. If the activity finishes, it is closed
                // in followStartedActivities after the command.
                top.onBackPressed();
                break;
            case "wait":
                // Seconds may be fractional, so 0.5 passes 500 ms.
                pass((long) (Double.parseDouble(rest) * 1000));
                break;
            case "member":
                if (rest.startsWith("talk ")) {
                    // substring(5) drops "talk ", so "talk 2" gives 2000 ms. The extra 500 ms lets
                    // the audio pass through the app and be reported.
                    long millis = (long) (Double.parseDouble(rest.substring(5)) * 1000);
                    member.talk(millis);
                    pass(millis + 500);
                } else {
                    // Only one member exists at a time, and the previous one leaves first.
                    if (member != null) {
                        member.leave();
                    }
                    member = RadioMember.join(rest);
                }
                break;
            case "records":
                System.out.println("api: " + ApiServer.start().records);
                System.out.println("positions: " + PositionReceiver.start().received);
                System.out.println("radio groups: " + RadioRelay.start().groups);
                System.out.println("map: " + MapServer.start().requests);
                break;
            case "screen":
                break;
            default:
                System.out.println(HELP);
        }
    }

    /** Reads a card file (see CardImageBuilder.load; reader.name, reader.serial, reader.key) and prints card.xml. */
    private void card(String file) throws Exception {
        // The file the app writes when it reads a card. This command checks whether it exists and
        // what it contains.
        File cardXml = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card.xml");
        if (file.equals("remove")) {
            // Removal relies on an earlier card command. The 500 ms afterwards lets the app react
            // before the check.
            cardReader.remove();
            pass(500);
            System.out.println("card.xml " + (cardXml.exists() ? "still there" : "deleted"));
            return;
        }
        Properties p = new Properties();
        // The properties are read as UTF-8 instead of the Latin-1 that
        // Properties.load(InputStream) would use.
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        // A new card pairs a new reader, so the old reader process and reader are stopped first.
        if (cardReader != null) {
            cardProcess.StopReaderProcess(true);
            cardReader.stop();
        }
        String name = p.getProperty("reader.name"), serial = p.getProperty("reader.serial");
        cardReader = CardImageBuilder.pairReader(name, serial);
        cardReader.insert(CardImageBuilder.load(p).build());
        // Deleted so the wait below only sees a file written for this card.
        cardXml.delete();
        cardProcess = new BeldarelReader(RuntimeEnvironment.getApplication());
        // Starts the reader process with Tools.ToSHA256 values of the reader name and of the key,
        // each with a fixed suffix appended. The key falls back to the serial when reader.key is
        // absent.
        cardProcess.StartReaderProcess(Tools.ToSHA256(name + "_so@ra_ya"), Tools.ToSHA256(p.getProperty("reader.key", serial) + "_sor|aya"));
        String xml = "";
        // Polls once per 100 ms pass, for up to 10 s of real time. It stops when the file ends
        // with the closing CardData tag, so a partly written file keeps it polling.
        for (long end = System.currentTimeMillis() + 10000; !xml.trim().endsWith("</CardData>") && System.currentTimeMillis() < end; pass(100)) {
            xml = cardXml.exists() ? new String(Files.readAllBytes(cardXml.toPath()), StandardCharsets.UTF_8) : "";
        }
        System.out.println(xml.isEmpty() ? "no card.xml" : xml);
    }

    private static Intent pushIntent(String fields) {
        // -1 keeps empty fields, and copyOf pads to four with null. For example, "hi||1" gives
        // body "hi", url "", read "1" and sound null, which becomes "".
        String[] f = Arrays.copyOf(fields.split("\\|", -1), 4);
        return new Intent().putExtra("gcm.notification.body", f[0]).putExtra("url", f[1])
                .putExtra("read", f[2] == null ? "" : f[2]).putExtra("sound", f[3] == null ? "" : f[3]);
    }

    private void launch(Intent intent) throws Exception {
        // The class comes from the intent's component, so only explicit intents can be launched
        // here.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        if (!stack.isEmpty()) {
            // The old top is paused and stopped but not destroyed, as when a new activity covers
            // it.
            stack.peek().pause().stop();
        }
        stack.push(controller);
        // setup runs create, start, postCreate, resume and visible in turn.
        top = controller.setup().get();
        // The map is looked up again for every new top.
        showMapOfTop();
        System.out.println("[start] " + top.getClass().getSimpleName() + " opened");
    }

    /** Keeps the map of the activity on top, when it is a MapActivity. */
    private void showMapOfTop() {
        // Cleared first, so a top without a map never shows an old map.
        map = null;
        if (top instanceof MapActivity) {
            ((SupportMapFragment) ((MapActivity) top).getSupportFragmentManager().findFragmentById(R.id.mapId)).getMapAsync(m -> map = m);
        }
    }

    /**
     * Runs the services the app started, the way the system would; the text-to-speech engine gets
     * ready, speaks and tells when it is done.
     */
    private void followStartedServices() throws Exception {
        Intent next;
        // Drains every service start the app has requested since the last call.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // A class already in running is skipped, so starting the same service again builds no
            // new instance.
            if (!running.add(next.getComponent().getClassName())) {
                continue;
            }
            Class<? extends android.app.Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class);
            android.app.Service service = Robolectric.buildService(type, next).create().startCommand(0, 1).get();
            System.out.println("[start] " + type.getSimpleName() + " started");
            // The most recently created engine. When the service is TextToSpeechService, this is
            // the engine it has just made.
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (service instanceof TextToSpeechService && tts != null) {
                ShadowTextToSpeech speech = shadowOf(tts);
                // Plays the engine's part: init succeeds, the service sets its language and
                // speaks, and then the utterance ends, which lets the service stop itself.
                speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
                System.out.println("[speech] " + speech.getCurrentLanguage() + ": " + speech.getLastSpokenText());
                speech.getUtteranceProgressListener().onDone("done");
                // Only then is the service dropped from running, so a later start of it runs
                // again.
                if (shadowOf(service).isStoppedBySelf()) {
                    System.out.println("[start] " + type.getSimpleName() + " stopped itself");
                    running.remove(type.getName());
                }
            }
        }
    }

    /** Closes the activities that finished, the way the system would, and shows the one below. */
    private void closeFinished() {
        // Set when the activity on top is among those closed.
        boolean topClosed = false;
        // The iterator removes entries as it walks, so finished activities lower in the stack
        // close too.
        for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                topClosed |= controller.get() == top;
                controller.pause().stop().destroy();
                it.remove();
                System.out.println("[start] " + controller.get().getClass().getSimpleName() + " closed");
            }
        }
        if (topClosed && !stack.isEmpty()) {
            // The next activity down comes back through restart and resume, as when the user
            // returns to it.
            top = stack.peek().restart().resume().get();
            showMapOfTop();
        }
    }

    /** Opens the activities the app started, the way the system would. */
    private void followStartedActivities() throws Exception {
        // Finished activities close first, so a newly started one is pushed over the right top.
        closeFinished();
        followStartedServices();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                // A SINGLE_TOP start of the class already on top goes to that instance's
                // onNewIntent. Reflection is needed because the method is protected.
                if (top != null && top.getClass().getName().equals(next.getComponent().getClassName())
                        && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
                    onNewIntent.setAccessible(true);
                    onNewIntent.invoke(top, next);
                    System.out.println("[start] " + next.getComponent().getShortClassName() + " got a new intent: " + next.getData());
                } else {
                    launch(next);
                }
            } else {
                // Intents outside the package, such as a dial or a browser view, are only printed.
                System.out.println("[start] the system opens " + next.getAction() + " " + next.getData());
            }
        }
    }

    /** Lets time pass on the main looper and for the app's threads. */
    private void pass(long millis) throws InterruptedException {
        // The span is measured in real time because the app's other threads and the servers run on
        // the wall clock.
        long end = System.currentTimeMillis() + millis;
        do {
            // One task at a time, so that each call to the page is seen.
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // Steps of 50 ms of looper time. Each task due in that window runs alone, with a page
            // check after it.
            long target = SystemClock.uptimeMillis() + 50;
            // getNextScheduledTaskTime is zero when nothing is queued.
            while (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() <= target) {
                looper.runOneTask();
                notePageCall();
            }
            // Moves the looper clock to the step's end even when no task was due.
            looper.idleFor(Duration.ofMillis(Math.max(0, target - SystemClock.uptimeMillis())));
            notePageCall();
            // A real 50 ms pause, so the other threads can move on alongside looper time.
            Thread.sleep(50);
            // Started activities and services are also followed during pass, not only after each
            // command.
            followStartedActivitiesQuietly();
            // A burst of audio played ends when nothing more came since the last step.
            long bytes = played.get();
            // For example, if 4096 bytes are seen now and also at the last step, the burst has
            // ended, so it is printed and the counter reset.
            if (bytes > 0 && bytes == playedSeen) {
                System.out.println("[speaker] played " + played.getAndSet(0) + " bytes");
                bytes = 0;
            }
            playedSeen = bytes;
        } while (System.currentTimeMillis() < end);
    }

    /** Prints the page's URL or the call to the page that the WebView got last, once. */
    private void notePageCall() {
        // A top without the web_view id has no page to report.
        View view = top == null ? null : top.findViewById(R.id.web_view);
        String last = view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
        if (last != null && !last.equals(lastPageCall)) {
            lastPageCall = last;
            System.out.println("[page] " + last);
        }
    }

    /**
     * Used inside pass, so an error there is printed without cutting the wait short.
     */
    private void followStartedActivitiesQuietly() {
        try {
            followStartedActivities();
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }

    private void answerPermissions(boolean grant) {
        // These are the permissions ShellLauncher asks for, and the results are either all granted
        // or all denied.
        String[] permissions = ShellLauncher.PERMISSIONS;
        int[] results = new int[permissions.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
            // -1 is PERMISSION_DENIED, and a new int array already holds 0, which is
            // PERMISSION_GRANTED.
            Arrays.fill(results, -1);
        }
        // As the system answers: the activity's request is no longer open, then it gets the results.
        shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", 1337, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private void callBridge(String[] words) throws Exception {
        // The object the app registered under the name jsi.
        Object bridge = shadowOf(webView()).getJavascriptInterface("jsi");
        for (Method method : bridge.getClass().getMethods()) {
            // Methods are matched by name, by the JavascriptInterface annotation and by argument
            // count, so overloads differ only by count.
            if (method.getName().equals(words[0]) && method.isAnnotationPresent(JavascriptInterface.class)
                    && method.getParameterCount() == words.length - 1) {
                Object[] args = new Object[method.getParameterCount()];
                for (int i = 0; i < args.length; i++) {
                    // int parameters are parsed and every other one gets the raw word. For
                    // example, "js METHOD 7" passes 7 as an int where the parameter is int.
                    args[i] = method.getParameterTypes()[i] == int.class ? Integer.parseInt(words[i + 1]) : words[i + 1];
                }
                method.invoke(bridge, args);
                return;
            }
        }
        System.out.println("no bridge method " + words[0] + " with " + (words.length - 1) + " argument(s)");
    }

    private void clickButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog is searched, in positive, neutral, negative order, and case
        // is ignored.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && text.equalsIgnoreCase(button.getText().toString())) {
                    button.performClick();
                    return;
                }
            }
        }
        System.out.println("no button " + text);
    }

    private WebView webView() {
        return (WebView) top.findViewById(R.id.web_view);
    }

    private void screen() {
        // Prints only the "sound" log lines added since the last screen.
        List<ShadowLog.LogItem> sounds = ShadowLog.getLogsForTag("sound");
        for (; soundsShown < sounds.size(); soundsShown++) {
            System.out.println("[sound] " + sounds.get(soundsShown).msg);
        }
        System.out.println("---- screen: " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finishing)" : ""));
        // Printing starts at the content view, so the window decor is left out.
        print(top.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is printed, and only while it is showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            print(dialog.getWindow().getDecorView(), "    ");
        }
        if (map != null) {
            printMap();
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("----");
    }

    private void printMap() {
        System.out.println("  camera: " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
        for (CircleOptions circle : map.getCircles()) {
            System.out.println("  circle: " + circle.getCenter() + " radius " + circle.getRadius() + " m");
        }
        for (Marker marker : map.getMarkers()) {
            // The icon size comes from the descriptor's bitmap, and a marker without an icon is
            // printed as the default pin.
            System.out.println("  marker: " + marker.getTitle() + (marker.getSnippet() != null ? " (" + marker.getSnippet() + ")" : "") + " at "
                    + marker.getPosition() + (marker.getIcon() != null ? ", icon " + marker.getIcon().getBitmap().getWidth() + "x"
                    + marker.getIcon().getBitmap().getHeight() : ", default pin"));
            if (marker.getTag() instanceof InfoWindowData) {
                InfoWindowData info = (InfoWindowData) marker.getTag();
                // photo shows the URL, or when the URL is empty, whether a default image is set.
                System.out.println("    info window: " + info.getActualisation() + " | " + info.getCall() + " | " + info.getTransport() + " | "
                        + info.getImmat() + " | photo " + (info.getImageUrl().isEmpty() ? (info.getImage() != null ? "default image" : "none") : info.getImageUrl()));
            }
        }
    }

    private void print(View view, String indent) {
        // A hidden or gone view is left out together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An id of 0 or less counts as none, as for View.NO_ID, which is -1.
        String id = view.getId() > 0 ? " #" + resourceName(view.getId()) : "";
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0 ? " \"" + ((TextView) view).getText() + "\"" : "";
        String url = "";
        if (view instanceof WebView) {
            // javascript: loads are calls into the page rather than pages, so pageUrl keeps the
            // last real URL.
            String last = String.valueOf(shadowOf((WebView) view).getLastLoadedUrl());
            if (!last.startsWith("javascript:")) {
                pageUrl = last;
            }
            url = " url=" + pageUrl;
        }
        // A WebView is a ViewGroup, but it is printed as a leaf and its children are skipped.
        boolean leaf = !(view instanceof ViewGroup) || view instanceof WebView;
        // A layout without an id prints nothing and adds no indent, so its children appear at the
        // parent's level.
        if (leaf || !id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text + url);
        }
        if (!leaf) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), leaf || !id.isEmpty() ? indent + "  " : indent);
            }
        }
    }

    private String resourceName(int id) {
        try {
            // An id with no entry name in these resources is printed as its number.
            return top.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }
}
