package com.dorvivio.onehelm.mobile.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineStream;

import java.io.File;

/**
 * Process-wide owner of the one on-device recognizer.
 *
 * <p>Recording sessions borrow and return it; the cache decides when it is built and when it is
 * released.
 */
abstract class RecognizerCache {
    private static final String TAG = "LocalSpeech";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * All mutable fields except lastWarmError are read and written only while holding the
     * RecognizerCache class monitor.
     */
    private static boolean releaseRequested;
    private static OfflineRecognizer cachedRecognizer;
    private static SpeechModel cachedModel;
    private static boolean busy;
    private static boolean loading;
    private static boolean keepAlive;
    /** Set once the cached recognizer has completed a silence decode. */
    private static boolean warmed;
    private static boolean warming;
    /** Why the last warm-up failed, or null. */
    static volatile String lastWarmError;

    private static OfflineRecognizer acquireRecognizer(Context context, SpeechModel model) {
        synchronized (RecognizerCache.class) {
            // Cancels a pending idle release so it cannot close a recognizer that is about to be
            // lent out.
            mainHandler.removeCallbacks(releaseTask);
            long deadline = System.currentTimeMillis() + 5000L;
            while (busy) {
                // A cold first load can hold the cache far longer than 5s. Keep waiting while
                // that load is visibly progressing, but still bound second-take contention below.
                if (loading) deadline = System.currentTimeMillis() + 5000L;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L) throw new IllegalStateException("The recognizer is in use");
                try {
                    // Waits in slices of at most 500 ms so the deadline and the loading flag are
                    // rechecked.
                    RecognizerCache.class.wait(Math.min(left, 500L));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the interrupt into an
                    // IllegalStateException.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted");
                }
            }
            busy = true;
            releaseRequested = false;
            // Reuses the cached recognizer only for the same model. busy stays set until
            // returnRecognizer.
            if (cachedRecognizer != null && cachedModel == model) return cachedRecognizer;
            closeRecognizer();
            loading = true;
        }
        // The slow build runs outside the lock. busy and loading keep other borrowers waiting
        // while status queries stay responsive.
        long loadStart = System.currentTimeMillis();
        OfflineRecognizer recognizer;
        try {
            // Half the cores, clamped to 1–4: 8 cores give 4 threads and 2 cores give 1.
            int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
            recognizer = OfflineRecognizer.nemoTransducer(
                    model.getFilePath(context, "encoder.int8.onnx"),
                    model.getFilePath(context, "decoder.int8.onnx"),
                    model.getFilePath(context, "joiner.int8.onnx"),
                    model.getFilePath(context, "tokens.txt"),
                    threads);
        } catch (RuntimeException | LinkageError error) {
            // On failure nothing was lent, so busy is cleared here and the caller must not call
            // returnRecognizer.
            synchronized (RecognizerCache.class) {
                loading = false;
                busy = false;
                RecognizerCache.class.notifyAll();
            }
            throw error;
        }
        Log.i(TAG, "model loaded in " + (System.currentTimeMillis() - loadStart) + " ms");
        synchronized (RecognizerCache.class) {
            loading = false;
            cachedRecognizer = recognizer;
            cachedModel = model;
        }
        return recognizer;
    }

    static OfflineRecognizer getRecognizer(Context context) {
        return acquireRecognizer(context, SpeechModel.PARAKEET);
    }

    /**
     * Each successful acquire must be paired with exactly one call, or later borrowers time out
     * after 5 s.
     */
    static synchronized void returnRecognizer() {
        busy = false;
        RecognizerCache.class.notifyAll();
        // A release requested while the recognizer was lent out is honoured now.
        if (releaseRequested) requestRelease();
        else scheduleIdleRelease();
    }

    private static void closeRecognizer() {
        if (cachedRecognizer != null) {
            cachedRecognizer.release();
        }
        // Listeners hear only when a recognizer was actually dropped.
        boolean dropped = cachedRecognizer != null;
        cachedRecognizer = null;
        cachedModel = null;
        warmed = false;
        if (dropped) SpeechModel.notifyListeners();
    }

    /**
     * Pinning drops the idle timer entirely rather than rescheduling it; unpinning while the
     * recognizer is not in use starts a fresh 90 s timer.
     */
    static synchronized void setKeepAlive(boolean pinned) {
        keepAlive = pinned;
        if (pinned) mainHandler.removeCallbacks(releaseTask);
        else if (!busy) scheduleIdleRelease();
    }

    static synchronized boolean isLoadedFor(SpeechModel model) {
        return cachedRecognizer != null && cachedModel == model;
    }

    /**
     * Also runs on the main thread as the idle-expiry task.
     */
    static synchronized void requestRelease() {
        mainHandler.removeCallbacks(releaseTask);
        if (busy) {
            // In use: release once the borrower returns it.
            releaseRequested = true;
            return;
        }
        releaseRequested = false;
        closeRecognizer();
    }

    private static final Runnable releaseTask = RecognizerCache::requestRelease;

    private static void scheduleIdleRelease() {
        mainHandler.removeCallbacks(releaseTask);
        // Pinned models are never released by idle expiry.
        if (keepAlive) return;
        // The 90 s timer is armed only when there is something to release.
        if (cachedRecognizer != null) mainHandler.postDelayed(releaseTask, 90_000L);
    }

    /** True when the sherpa-onnx JNI library is installed for this app. */
    static boolean isNativeLibInstalled(Context context) {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        return dir != null && new File(dir, "libsherpa-onnx-jni.so").isFile();
    }

    static synchronized boolean isWarmed() { return warmed && cachedRecognizer != null; }

    /** Loads the recognizer and decodes silence in the background, once. */
    static void warmUp(Context context) {
        synchronized (RecognizerCache.class) {
            // Skipped while a warm-up is running, the recognizer is lent out, or it is already
            // warm.
            if (warming || busy || (warmed && cachedRecognizer != null)) return;
            warming = true;
        }
        // Uses the application context so the thread does not hold the caller's context.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                OfflineRecognizer recognizer = getRecognizer(app);
                try {
                    OfflineStream stream = recognizer.createStream();
                    try {
                        // Half a second of silence.
                        stream.acceptWaveform(new float[8000], 16000);
                        recognizer.decode(stream);
                    } finally { stream.release(); }
                    synchronized (RecognizerCache.class) { warmed = true; }
                    lastWarmError = null;
                } finally { returnRecognizer(); }
            } catch (RuntimeException | LinkageError error) {
                lastWarmError = "The speech model couldn't load.";
            } finally {
                synchronized (RecognizerCache.class) { warming = false; }
                // Listeners are told on success and on failure alike.
                SpeechModel.notifyListeners();
            }
        }, "LocalSpeech warm-up").start();
    }
}
