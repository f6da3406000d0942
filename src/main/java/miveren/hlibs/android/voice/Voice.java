/*
 * Wraps the platform SpeechRecognizer. The instance registers itself as the recognizer's listener,
 * and start builds a free-form recognition intent. The recognizer then calls onPartialResults,
 * onResults and onError, which pass the match lists or the error code to whichever of the three
 * optional callbacks are set. A final result or an error ends in cancelListen, which briefly mutes
 * the music stream. When allowCleanup is true, cancelListen also clears the callbacks and destroys
 * the recognizer, so Init or init must be called before the next start.
 */
package miveren.hlibs.android.voice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.java.A;

import java.util.ArrayList;

public class Voice implements RecognitionListener {
    private final Context context;
    private SpeechRecognizer recognizer;
    /**
     * When false, cancelListen and stopListen only do the mute step and leave the recognizer and
     * callbacks in place.
     */
    public Boolean allowCleanup = true;
    /**
     * Each callback may be null, and the matching listener method then skips that event.
     * cancelListen sets all three to null, and nothing in this class sets them again.
     */
    private A<ArrayList> resultCallback;
    private A<ArrayList> partialCallback;
    private A<Integer> errorCallback;

    public Voice(Context context) {
        this(context, null, null, null);
    }

    public Voice(Context context, A<ArrayList> resultCallback) {
        this(context, resultCallback, null, null);
    }

    public Voice(Context context, A<ArrayList> resultCallback, A<ArrayList> partialCallback) {
        this(context, resultCallback, partialCallback, null);
    }

    /**
     * The recognizer is created from the given context and bound to this listener here, so a new
     * instance can call start right away.
     */
    public Voice(Context context, A<ArrayList> resultCallback, A<ArrayList> partialCallback,
                 A<Integer> errorCallback) {
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        this.context = context;
        this.resultCallback = resultCallback;
        this.partialCallback = partialCallback;
        this.errorCallback = errorCallback;
        recognizer.setRecognitionListener(this);
    }

    /**
     * Kills the background processes of one fixed package through ActivityManager.
     * killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission, which is what the
     * lint suppression covers.
     */
    @SuppressLint("MissingPermission")
    public static void kill(Context context) {
        ((ActivityManager) context
                .getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE))
                .killBackgroundProcesses("com.google.android.googlequicksearchbox");
    }

    /**
     * Replaces the recognizer with a new one bound to this listener and returns this for chaining.
     * It is needed after cancelListen or stopListen has destroyed the previous recognizer.
     */
    public Voice Init() {
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);
        return this;
    }

    /**
     * Chaining form of start with the fixed language tag "vi".
     */
    public Voice Start() {
        start("vi");
        return this;
    }

    public void cancelListen() {
        // The music stream is muted at once, and a Handler created on the calling thread posts the
        // unmute 800 ms later, so the calling thread needs a Looper.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
        new Handler().postDelayed(() -> Ui.r(() -> {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) {
                manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }), 800);

        // Callbacks are cleared before cancel so that this instance delivers no further events.
        // Any exception from cancel or destroy is printed and ignored.
        if (allowCleanup) {
            try {
                resultCallback = null;
                partialCallback = null;
                errorCallback = null;
                recognizer.cancel();
                recognizer.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as Init but without returning this.
     */
    public void init() {
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);
    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {
        // The error code reaches errorCallback before cancelListen, which clears the callback when
        // allowCleanup is true.
        if (errorCallback != null) {
            errorCallback.a(error);
        }
        cancelListen();
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onPartialResults(Bundle params) {
        if (partialCallback == null) {
            return;
        }
        // Partial matches arrive because start sets EXTRA_PARTIAL_RESULTS. The list comes straight
        // from the bundle and is null if the key is absent.
        ArrayList<String> matches = params.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        partialCallback.a(matches);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onResults(Bundle results) {
        // With no resultCallback the method returns before cancelListen, so on this path the
        // recognizer is not cancelled or destroyed.
        if (resultCallback == null) {
            return;
        }
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        resultCallback.a(matches);
        // One result set ends the session, and cleanup follows the callback.
        cancelListen();
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    public void start() {
        start("vi");
    }

    /**
     * Requires a recognizer that has not been destroyed. lang goes into the language, preference
     * and additional-languages extras, and only that preference is to be returned. Up to 4 matches
     * are requested, and 3000 ms of silence marks the input as complete.
     */
    public void start(String lang) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{lang});
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3000);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 4);
        recognizer.startListening(intent);

    }

    /**
     * Same mute and cleanup as cancelListen, but the callbacks are kept, so after Init or init the
     * same callbacks receive the next session's events.
     */
    public void stopListen() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
        new Handler().postDelayed(() -> Ui.r(() -> {
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) {
                manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }), 800);

        if (allowCleanup) {
            try {
                recognizer.cancel();
                recognizer.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
