package eu.braralix.simplytaxi.activities;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles messages only while ShellActivity is in the foreground.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String URL_KEY = "url";
    private static final String MESSAGE_KEY = "message";
    private static final String READ_KEY = "read";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages that arrive here while the app is in the background are dropped without any
        // notification.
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
    private String getStringResourceByName(String aString) {
        String packageName = getPackageName();
        int resId = getResources().getIdentifier(aString, "string", packageName);
        return getString(resId);
    }

    private void sendNotification(final RemoteMessage.Notification notification, final Map<String, String> data) {
    }



}
