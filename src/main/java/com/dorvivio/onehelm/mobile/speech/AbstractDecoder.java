/*
 * Base class for a speech decoder that collects audio chunks from callers in a blocking queue and
 * consumes them on one background thread running the subclass's decodeLoop. A caller uses start,
 * feeds enqueueAudio, then either calls requestFinish, which queues an end marker and arms a
 * main-thread timeout, or calls stop, which discards queued audio and interrupts the thread.
 * Subclasses read with takeAudio until it returns null, send partial text through emitPartial and
 * final text through postResult, emitResult or emitError. The last two mark the decoder finished,
 * stop it and report to the listener.
 */
package com.dorvivio.onehelm.mobile.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

abstract class AbstractDecoder implements SpeechCallbacks {
    /**
     * Compared by reference in takeAudio; enqueueAudio drops zero-length chunks, so only this
     * array ends the stream.
     */
    private static final float[] STOP_MARKER = new float[0];
    final Context context;
    private final Listener listener;
    final Handler handler = new Handler(Looper.getMainLooper());
    private final long timeoutMillis;
    private final LinkedBlockingQueue<float[]> audioQueue = new LinkedBlockingQueue<>();
    private final Runnable timeoutTask = this::onTimeout;
    private Thread decodeThread;
    private boolean finished;
    volatile boolean stopped;
    volatile boolean draining;

    AbstractDecoder(Context context, Listener listener, long timeoutMillis) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Blank segments are skipped, and each later segment is joined to earlier text with the spaced
     * separator below.
     */
    static void appendSegment(StringBuilder out, String segment) {
        String text = segment.trim();
        if (text.isEmpty()) return;
        if (out.length() > 0) {
            // segments are separated by U+2063 (invisible separator)
            out.append(' ');
            out.append("\u2063");
            out.append(' ');
        }
        out.append(text);
    }

    void enqueueAudio(float[] samples) {
        if (!stopped && !draining && samples.length > 0) audioQueue.offer(samples);
    }

    public void requestFinish() {
        if (stopped || draining) return;
        draining = true;
        audioQueue.offer(STOP_MARKER);
        // emitResult, emitError or stop removes this timeout; if none of them runs first,
        // onTimeout ends dictation with an error.
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        audioQueue.clear();
        audioQueue.offer(STOP_MARKER);              // wake a decode thread waiting in takeAudio()
        Thread t = decodeThread;
        if (t != null) t.interrupt();
    }

    public void start() {
        if (stopped || decodeThread != null) return;
        decodeThread = new Thread(this::decodeLoop, "LocalSpeech decoder");
        decodeThread.start();
    }

    abstract void decodeLoop();

    final float[] takeAudio() throws InterruptedException {
        // The 200 ms poll lets the loop notice stopped even when no marker arrives; a null return
        // means end of stream.
        while (!stopped) {
            float[] chunk = audioQueue.poll(200, TimeUnit.MILLISECONDS);
            if (chunk == null) continue;
            return chunk == STOP_MARKER ? null : chunk;
        }
        return null;
    }

    final void emitPartial(String segment) {
        if (!draining) listener.onText(this, segment, false);
    }

    final void postResult(String text) {
        postIfActive(() -> deliverResult(text));
    }

    private void deliverResult(String text) {
        emitResult(text);
    }

    final void emitResult(String text) {
        // With finished set, runIfActive drops any postIfActive action that is still queued.
        finished = true;
        handler.removeCallbacks(timeoutTask);
        stop();
        listener.onDone(this, text.trim());
    }

    final void emitError(String message, String text) {
        finished = true;
        handler.removeCallbacks(timeoutTask);
        draining = true;   // no more emitPartial(), even from segments still in flight
        stop();
        listener.onError(this, message, text.trim());
    }

    private void onTimeout() {
        if (!stopped && draining) emitError("Dictation took too long to finish.", "");
    }

    final void postIfActive(Runnable action) {
        handler.post(() -> runIfActive(action));
    }

    private void runIfActive(Runnable action) {
        if (stopped || finished) return;
        action.run();
    }
}
