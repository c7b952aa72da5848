package com.dorvivio.onehelm.mobile.speech;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hold-to-talk dictation. {@code begin} opens a session and gets back an id,
 * PCM comes in through {@code feed} while the button is held, and
 * {@code finish} drains what is buffered and returns the text.
 */
@CapacitorPlugin(name = "LocalSpeech")
public class LocalSpeechPlugin extends Plugin {

    /**
     * Keyed by the random id from begin. cancel and finish remove the entry, so a repeated finish,
     * or a feed after finish, finds nothing and is rejected.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Fires on model progress. It warms the model once the download lands and pushes a fresh
     * "state" event to the web side.
     */
    private final SpeechModel.ProgressListener changed = () -> {
        warmUp();
        notifyListeners("state", status());
    };

    /** Loaded once, on a thread of its own, from two asset files. */
    private static volatile WordFrequencyDictionary dictionary;

    /**
     * Returns null until the loader thread completes, and stays null for good if either asset
     * failed to open.
     */
    static WordFrequencyDictionary getDictionary() {
        return dictionary;
    }

    /** True while the app is in the foreground. The model is only warmed then. */
    private volatile boolean foreground;

    @Override
    public void load() {
        SpeechModel.addListener(changed);
        final Context context = getContext();
        // The field is static, so later plugin instances reuse a dictionary that is already
        // loaded.
        if (dictionary == null) {
            new Thread(() -> {
                try (InputStream english = context.getAssets().open("english.tsv");
                     InputStream lexicon = context.getAssets().open("lexicon.tsv")) {
                    dictionary = new WordFrequencyDictionary(english, lexicon);
                } catch (IOException ignored) {
                    // Without it the cleanup filters are inert, not broken.
                }
            }, "LocalSpeech dictionary").start();
        }
        // This return also skips scheduling both downloads.
        if (!RecognizerCache.isNativeLibInstalled(context)) {
            // Nothing to fetch on a device that cannot run the recognizer.
            return;
        }
        // Fetch in the background from the first moment; the model itself
        // is loaded when the app comes forward, not before.
        SpeechModel.PARAKEET.scheduleDownload(context);
        // An interrupted smart-cleanup download resumes by itself.
        if (SpeechModel.EDITOR.getPartDir(context).isDirectory()) {
            // A leftover part directory is the only sign of an interrupted download.
            SpeechModel.EDITOR.scheduleDownload(context);
        }
    }

    /** Warm the model, but only while the app is in the foreground. */
    private void warmUp() {
        if (foreground && SpeechModel.PARAKEET.isInstalled(getContext())) {
            RecognizerCache.warmUp(getContext());
        }
    }

    @PluginMethod
    public void prepareSmart(PluginCall call) {
        if (!SmartEditor.supportsDevice()) {
            call.reject("Smart cleanup isn't supported on this phone.");
            return;
        }
        SpeechModel.EDITOR.scheduleDownload(getContext());
        call.resolve(status());
    }

    @PluginMethod
    public void removeSmart(PluginCall call) {
        SpeechModel.EDITOR.deleteModel(getContext());
        call.resolve(status());
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status());
    }

    /**
     * "ready" means the recognizer is both installed and warmed. An installed model with no warm
     * error reports "downloading" so the UI keeps waiting while it loads.
     */
    private JSObject status() {
        Context ctx = getContext();
        SpeechModel model = SpeechModel.PARAKEET;

        String state;
        String error = null;
        if (!RecognizerCache.isNativeLibInstalled(ctx)) {
            state = "failed";
            error = "On-device speech isn't supported on this phone.";
        } else {
            switch (model.getStatus(ctx)) {
                case READY:
                    // Installed on disk is not the same as loaded in memory.
                    state = RecognizerCache.isWarmed() ? "ready"
                            : RecognizerCache.lastWarmError != null ? "failed" : "downloading";
                    if (!RecognizerCache.isWarmed()) {
                        error = RecognizerCache.lastWarmError;
                    }
                    break;
                case DOWNLOADING:
                    state = "downloading";
                    break;
                case FAILED:
                    state = "failed";
                    error = model.getLastError();
                    break;
                default:
                    state = "missing";
            }
        }

        JSObject out = new JSObject();
        out.put("state", state);
        // Progress is sent in every state, including "failed".
        out.put("progress", model.getProgress(ctx));
        out.put("model", model.displayName);
        out.put("smart", SmartEditor.isAvailable(ctx));
        if (error != null) {
            out.put("error", error);
        }
        return out;
    }

    @PluginMethod
    public void begin(PluginCall call) {
        // This rejects unless the native library is present, the model is installed and it is
        // warmed.
        if (!"ready".equals(status().getString("state"))) {
            call.reject("The on-device speech model is not ready.");
            return;
        }
        String id = UUID.randomUUID().toString();
        Session session = new Session();
        // The engine is built before the session is registered, so a failed
        // construction never leaves a session in the map.
        session.engine = new LocalSpeechRecognizer(getContext(), session);
        sessions.put(id, session);
        // The engine is started only after the id is in the map.
        session.engine.start();

        JSObject result = new JSObject();
        result.put("id", id);
        call.resolve(result);
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // A missing id becomes "", which no UUID matches. Cancelling an unknown session still
        // resolves.
        Session session = sessions.remove(call.getString("id", ""));
        if (session != null) {
            session.engine.stop();
        }
        call.resolve();
    }

    @PluginMethod
    public void feed(PluginCall call) {
        Session session = sessions.get(call.getString("id", ""));
        String pcm = call.getString("pcm");
        if (session == null || pcm == null) {
            call.reject("No such dictation session.");
            return;
        }

        byte[] raw;
        try {
            raw = Base64.decode(pcm, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("pcm is not base64.");
            return;
        }

        // s16le to float in one pass.
        float[] samples = new float[raw.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian. The low byte is masked to stop sign extension, and the high byte
            // carries the sign. Bytes 00 80 give -32768, or -1.0f. Bytes FF 7F give 32767, about
            // 0.99997f.
            short sample = (short) ((raw[i * 2] & 0xff) | (raw[i * 2 + 1] << 8));
            samples[i] = sample / 32768f;
        }
        session.engine.enqueueAudio(samples);
        call.resolve();
    }

    @PluginMethod
    public void finish(PluginCall call) {
        // Removed first, so a second finish or a late feed on this id is rejected.
        Session session = sessions.remove(call.getString("id", ""));
        if (session == null) {
            call.reject("No such dictation session.");
            return;
        }
        // This locks the same monitor as the synchronized onDone and onError. Either onError sees
        // the call stored here, or this block sees its error.
        synchronized (session) {
            session.call = call;
            session.smart = call.getBoolean("smart", false);
            // "ms" therefore measures from finish to delivery, not from begin.
            session.startTime = SystemClock.elapsedRealtime();
            // An onError that beat us here was held so that it does not go
            // unanswered.
            if (session.error != null) {
                call.reject(session.error);
                return;
            }
        }
        // Called after the session lock is released.
        session.engine.requestFinish();
    }

    /** App gone to the background. */
    @Override
    protected void handleOnPause() {
        foreground = false;
        RecognizerCache.setKeepAlive(false);
    }

    @Override
    protected void handleOnResume() {
        foreground = true;
        RecognizerCache.setKeepAlive(true);
        warmUp();
    }

    @Override
    protected void handleOnDestroy() {
        SpeechModel.removeListener(changed);
        // Sessions already handed to finish have left the map and are not stopped here.
        for (Session session : sessions.values()) {
            session.engine.stop();
        }
        sessions.clear();
    }

    /** Transcript delivery for one dictation session. */
    private final class Session implements SpeechCallbacks.Listener {
        LocalSpeechRecognizer engine;
        PluginCall call;
        boolean smart;
        long startTime;
        /** A failure that arrived before finish; held so finish can report it. */
        String error;

        @Override
        public void onText(SpeechCallbacks callback, String delta, boolean live) {
            // Plain dictation shows no live text.
        }

        /**
         * Runs under the session lock. emit resolves the call stored by finish.
         */
        @Override
        public synchronized void onDone(SpeechCallbacks callback, String text) {
            // The dictionary, once loaded, supplies the vocabulary and word
            // filters used while formatting.
            TranscriptNormalizer.Options options = new TranscriptNormalizer.Options();
            WordFrequencyDictionary known = getDictionary();
            if (known != null) {
                options.vocabularyFilter = word -> known.isKnown(word);
                options.wordFilter = word -> known.isFrequentWord(word);
            }

            // Cleanup needs all three: an opt-in at finish, some text, and an installed editor on
            // a supported device.
            if (smart && !text.isEmpty() && SmartEditor.isAvailable(getContext())) {
                // cleanAsync falls back to the raw text, which is still
                // formatted on the way out.
                SmartEditor.cleanAsync(getContext(), text, options, result -> emitSmart(options, result));
                return;
            }
            emit(TranscriptNormalizer.format(text, options));
        }

        private void emitSmart(TranscriptNormalizer.Options options, String result) {
            emit(TranscriptNormalizer.format(result, options));
        }

        @Override
        public synchronized void onError(SpeechCallbacks callback, String message, String detail) {
            // Held rather than dropped: an error before finish has nobody
            // to report it to yet.
            error = message;
            // If finish has already stored its call, reject now. Otherwise finish rejects with the
            // held message.
            if (call != null) {
                call.reject(message);
            }
        }

        private void emit(String text) {
            JSObject result = new JSObject();
            result.put("text", text);
            result.put("ms", SystemClock.elapsedRealtime() - startTime);
            call.resolve(result);
        }
    }
}
