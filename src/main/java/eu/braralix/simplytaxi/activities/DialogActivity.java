/*
 * Shows a push message as a non-cancelable alert over the lock screen, waking the screen.
 * GcmBroadcastReceiver starts it with message, url and notification_id extras and reads the static
 * active flag and activity reference to finish an open instance before launching another. Both
 * buttons cancel the matching notification; "Voir" also opens ShellActivity with the url as data.
 * Leaving the foreground finishes it and clears the statics.
 */
package eu.braralix.simplytaxi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import eu.braralix.simplytaxi.R;

public class DialogActivity extends Activity {

    public static boolean active = false;
    public static Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published for the receiver, which calls finish on it when a newer push arrives.
        activity = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        active=true;
        Intent intent = getIntent();

        // Defaults to -1 when the extra is missing; cancelling that id removes nothing the
        // receiver posted, since its ids are never negative.
        final int notificationId = intent.getIntExtra("notification_id", -1);
        final String url = intent.getStringExtra("url");

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Notification");
        alertDialog.setMessage(intent.getStringExtra("message"));
        alertDialog.setIcon(R.drawable.app_icon);
        alertDialog.setCancelable(false);
        alertDialog.setButton("Voir", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(notificationId);
                Intent i = new Intent(getApplicationContext(), ShellActivity.class);
                if (url != null) i.setData(Uri.parse(url));

                // SINGLE_TOP reuses a ShellActivity already on top instead of stacking a second
                // copy.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                DialogActivity.this.finish();
            }
        });
        alertDialog.setButton2("Fermer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(notificationId);
                DialogActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any loss of foreground, such as the screen locking or another app opening, closes the
        // dialog and resets the shared state.
        DialogActivity.this.finish();
        active = false;
        activity = null;
    }
}
