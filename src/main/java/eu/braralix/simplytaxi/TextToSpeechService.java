/*
 * Speaks one message and then stops the service. onStartCommand stores the "message" extra and
 * creates the engine, and onInit later sets French and queues the text. A missing message, a
 * failed init, or the utterance ending or failing each call stopSelf, and onDestroy shuts the
 * engine down.
 */
package eu.braralix.simplytaxi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * Speaks the "message" extra in French, then stops itself.
 */
public class TextToSpeechService extends Service implements TextToSpeech.OnInitListener {

    private static final String UTTERANCE_ID = "push_message";

    private TextToSpeech textToSpeech;
    private String message;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like an intent without the extra.
        message = intent != null ? intent.getStringExtra("message") : null;
        if (message == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The engine calls onInit later, so message has to be stored before this line.
        textToSpeech = new TextToSpeech(this, this);
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            stopSelf();
            return;
        }
        textToSpeech.setLanguage(Locale.FRENCH);
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                stopSelf();
            }

            @Override
            public void onError(String utteranceId) {
                stopSelf();
            }
        });
        // QUEUE_ADD keeps any text already queued. The utterance id is what lets the progress
        // listener report this text as done or failed.
        textToSpeech.speak(message, TextToSpeech.QUEUE_ADD, null, UTTERANCE_ID);
    }

    @Override
    public void onDestroy() {
        // The engine is null when the service stopped at once for lack of a message.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
