/*
 * Speaks a text aloud on the notification audio stream at a percentage of that stream's current
 * volume, then puts the volume and ringer mode back. speech() prepares the text, computes the
 * scaled volume and returns early when that volume is zero or the phone is not in normal ringer
 * mode. The text-to-speech engine starts asynchronously; its init callback sets the volume,
 * registers a progress listener that restores the saved state, and queues the utterance.
 */
package de.galdeto.boxtogo.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import de.galdeto.boxtogo.R;

@SuppressWarnings("deprecation")
public class Speech {
    public static final int ANNOUNCE_NAME = 0;
    public static final int ANNOUNCE_PHONENUMBER = 1;
    public static final int ANNOUNCE_UNKNOWN = 2;
    public static final int ANNOUNCE_DEVICE = 3;

    /**
     * The volume change, its later restore and the speech output all use this one stream, so the
     * restore undoes exactly what was changed.
     */
    private static final int stream = AudioManager.STREAM_NOTIFICATION;

    public static void speech(final Context context, final String text, final int volumeFactor,
                              final String numberSeparator, final Handler handler) {
        Log.d("Speech.speech: text = " + text + ", volumeFactor = " + volumeFactor + ", numberSeparator = \"" + numberSeparator + "\"");

        final String textGapped;
        // With a non-empty separator, the text goes through Tools.addGapsToNumbers with 3 and that
        // separator before speaking; otherwise it is spoken as given.
        if (Tools.isNotEmpty(numberSeparator)) {
            textGapped = Tools.addGapsToNumbers(text, 3, numberSeparator);
        } else {
            textGapped = text;
        }
        Log.d("Speech.speech: textGapped = " + textGapped);

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int currentVolume = audioManager.getStreamVolume(stream);
        Log.d("Speech.speech: textGapped = " + textGapped);
        // Integer percentage: a current volume of 7 with factor 50 gives 350 / 100 = 3, while 5
        // with factor 10 gives 50 / 100 = 0, and nothing is spoken.
        final int volume = currentVolume * volumeFactor / 100;
        Log.d("Speech.speech: maxVolume = " + audioManager.getStreamMaxVolume(stream));
        if (volume <= 0) {
            return;
        }

        final int originalRingerMode = audioManager.getRingerMode();

        Log.d("Speech.speech: currentVolume = " + currentVolume + ", volumeFactor = " + volumeFactor + ", volume = " + volume + ", originalRingerMode = " + originalRingerMode);
        // Speech is skipped when the stream is muted or the ringer is silent or on vibrate, so the
        // ringer mode restored later is always normal.
        if ((currentVolume == 0) || (originalRingerMode != AudioManager.RINGER_MODE_NORMAL)) {
            return;
        }

        // A one-element array lets the init lambda reach the engine it belongs to, because the
        // lambda can only capture an effectively final local and runs after the constructor
        // returns.
        final TextToSpeech[] tts = new TextToSpeech[1];
        tts[0] = new TextToSpeech(context, (status) -> {
            if (status == TextToSpeech.SUCCESS) {
                // The volume changes only after a successful init, so a failed init leaves the
                // stream untouched and there is nothing to restore.
                audioManager.setStreamVolume(stream, volume, 0);

                tts[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        Log.d("Speech.speech.onStart: utteranceId = " + utteranceId);
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        Log.d("Speech.speech.onDone: utteranceId = " + utteranceId);
                        // The engine is released after its single utterance, and the saved volume
                        // and ringer mode are restored before the caller's handler gets an empty
                        // message 0.
                        tts[0].stop();
                        tts[0].shutdown();
                        audioManager.setStreamVolume(stream, currentVolume, 0);
                        audioManager.setRingerMode(originalRingerMode);

                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                        // On error, the engine is released and the saved state restored the same
                        // way, but the handler is not messaged.
                        Log.d("Speech.speech.onError: utteranceId = " + utteranceId);
                        tts[0].stop();
                        tts[0].shutdown();
                        audioManager.setStreamVolume(stream, currentVolume, 0);
                        audioManager.setRingerMode(originalRingerMode);
                    }
                });

                Bundle myHashBundle = new Bundle();
                // Routes the utterance to the same stream whose volume was just adjusted.
                myHashBundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
                // the text itself doubles as utterance ID
                try {
                    tts[0].speak(textGapped,
                            TextToSpeech.QUEUE_ADD,
                            myHashBundle,
                            textGapped);
                } catch (Exception e) {
                    Log.w("Speech.speech", e);
                    Toast.makeText(context, R.string.speechFailed, Toast.LENGTH_LONG).show();
                }
            } else {
                Log.w("Speech.speech.onInit: Initilization Failed, status = " + status);
                Toast.makeText(context, R.string.speechInitilizationFailed, Toast.LENGTH_LONG).show();
            }
        });
    }


}
