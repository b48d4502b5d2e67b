/*
 * Forwards push messages to GcmBroadcastReceiver while ShellActivity reports being in the
 * foreground, and drops them otherwise. onMessageReceived checks the foreground state.
 * sendNotification then builds an intent carrying the text and the url, read and sound values, and
 * calls the receiver's onReceive directly with the service as context.
 */
package eu.braralix.simplytaxi.activities;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.braralix.simplytaxi.GcmBroadcastReceiver;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String URL_KEY = "url";
    private static final String MESSAGE_KEY = "message";
    private static final String READ_KEY = "read";
    private static final String SOUND_KEY = "sound";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (!ShellActivity.foregrounded()) {
            //L'application est en arriere plan, on ignore.
            return;
        }


        sendNotification(remoteMessage.getNotification(), remoteMessage.getData());

    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws
     * Resources.NotFoundException.
     */
    private String getStringResourceByName(String name) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(name, "string", packageName);
        return getString(resId);
    }

    /**
     * Shows the message as GcmBroadcastReceiver shows a push: the text comes from the
     * notification (its body, else its localization key) or else from the data.
     */
    private void sendNotification(final RemoteMessage.Notification notification, final Map<String, String> data) {
        // The data message is the fallback. A notification replaces it even when its body is null,
        // by using the localized key.
        String message = data.get(MESSAGE_KEY);
        if (notification != null) {
            message = notification.getBody() != null ? notification.getBody() : getStringResourceByName(notification.getBodyLocalizationKey());
        }
        // A missing read or sound value is passed as an empty string. A missing url stays null.
        Intent push = new Intent()
                .putExtra(GcmBroadcastReceiver.MESSAGE_KEY, message)
                .putExtra(URL_KEY, data.get(URL_KEY))
                .putExtra(READ_KEY, data.containsKey(READ_KEY) ? data.get(READ_KEY) : "")
                .putExtra(SOUND_KEY, data.containsKey(SOUND_KEY) ? data.get(SOUND_KEY) : "");
        new GcmBroadcastReceiver().onReceive(this, push);
    }



}
