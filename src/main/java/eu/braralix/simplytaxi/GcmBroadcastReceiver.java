/*
 * Turns each incoming push intent into user alerts: it reads the body, url, read and sound extras,
 * can pass the body to a text-to-speech service, opens DialogActivity, plays a tone through
 * MediaPlayer and posts a notification. One random id links these, serving as notification id,
 * PendingIntent request code and the dialog extra that DialogActivity later cancels. It reads
 * DialogActivity's static active flag and activity reference to close an earlier dialog first.
 * Exceptions are logged to Crashlytics, not thrown.
 */
package eu.braralix.simplytaxi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import eu.braralix.simplytaxi.activities.DialogActivity;
import eu.braralix.simplytaxi.activities.ShellActivity;

import java.util.Random;
import java.util.Set;

public class GcmBroadcastReceiver extends BroadcastReceiver {

	public static final String MESSAGE_KEY = "gcm.notification.body";

	private static final String URL_KEY = "url";
	private static final String READ_KEY = "read";

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
		// Drawn from 0 to 99,999,999 and reused below so the dialog, the tap intent and the posted
		// notification all share one id.
		int notif_id = new Random().nextInt(100000000);
		Log.d(this.getClass().getCanonicalName(), "onReceive");
		System.out.println("----RECEIVE NOTIFICATION");
		Bundle in = intent.getExtras();
		if (in != null) {
			Set<String> keys = in.keySet();
			for (String k : keys) {
				Object value = in.get(k);
				Log.d("SY", String.format("%s %s (%s)", k, value.toString(), value.getClass().getName()));
			}
		}

		String message = intent.getStringExtra(MESSAGE_KEY);
		String url = intent.getStringExtra(URL_KEY);
		String read = intent.getStringExtra(READ_KEY);
		Log.e("Push", message + " " + url);
			// Any read value containing "yes", such as "yes" or "yes,fr", sends the body to
			// TextToSpeechService; null or other values skip speech.
			if(read != null && read.contains("yes")){
			try{
				Intent i = new Intent(context, TextToSpeechService.class);
				i.putExtra("message", message);
				context.startService(i);
			}catch(Exception e){
				e.printStackTrace();
				Crashlytics.logException(e);
			}

		}
			try{
		try{
			// Closes a dialog still showing from an earlier push, so only the newest message stays
			// on screen.
			if(DialogActivity.active){DialogActivity.activity.finish();}
			Intent dialog = new Intent(context, DialogActivity.class);
			dialog.putExtra("message", message);
			dialog.putExtra("url", url);
			dialog.putExtra("notification_id",notif_id);
			dialog.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NEW_TASK is required because a receiver's Context is not an Activity.
			dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dialog);
		}catch(Exception e){
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		// Tapping the notification opens ShellActivity with the pushed url as home_url. The
		// notification id is the request code, so each notification keeps its own url.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notif_id, new Intent(context, ShellActivity.class).putExtra(ShellActivity.HOME_URL_KEY,url),
				PendingIntent.FLAG_ONE_SHOT);

		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		try{
			if(!intent.getStringExtra("sound").equals("")){
				uri = Uri.parse("android.resource://"+context.getPackageName()+"/raw/"+intent.getStringExtra("sound"));
			}
		}catch(Exception e){
			Crashlytics.logException(e);
		}

		Log.d("sound",uri.toString());

		// create returns null when the uri cannot be played, and then no tone plays; otherwise the
		// player releases itself once playback completes.
		MediaPlayer mp = MediaPlayer.create(context, uri);
		if (mp != null) {
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "simply_channel2")
		        .setSmallIcon(R.drawable.app_icon)
		        .setContentTitle(context.getString(R.string.app_name))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		        .setContentText(message)
            .setContentIntent(contentIntent)
		        .setAutoCancel(true);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created on Android O and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							// The id must match the builder's "simply_channel2"; low importance
							// means the channel plays no sound itself, the tone coming from
							// MediaPlayer above.
							NotificationChannel mChannel = new NotificationChannel("simply_channel2", "audio_simply2", NotificationManager.IMPORTANCE_LOW);

							nm.createNotificationChannel(mChannel);
					}

			nm.notify(notif_id, mBuilder.build());
		}catch(Exception e){
			Crashlytics.logException(e);
		}
	}catch(Exception e){
		Crashlytics.logException(e);
		}
	}

}
