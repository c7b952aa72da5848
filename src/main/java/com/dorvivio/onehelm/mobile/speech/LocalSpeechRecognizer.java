package com.dorvivio.onehelm.mobile.speech;

import android.content.Context;

import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineStream;

import java.util.Arrays;

/**
 * Decodes buffered 16 kHz audio on-device with the sherpa-onnx offline recognizer.
 *
 * <p>sherpa-onnx's offline recognizer decodes one finished buffer rather than a live stream, so each
 * clause cut by the endpointer is decoded as its own buffer.
 */
final class LocalSpeechRecognizer extends AbstractDecoder {

    /** Loads the shared recognizer off the recording thread. */
    private final class ModelLoaderThread extends Thread {
        /**
         * All four fields are guarded by this thread object's monitor.
         */
        private OfflineRecognizer recognizer;
        private Throwable loadError;
        private boolean loaded;
        private boolean released;

        ModelLoaderThread() {
            super("LocalSpeech model load");
        }

        /** Non-blocking check whether loading has finished. */
        synchronized boolean isLoaded() { return loaded; }

        /**
         * Blocks until run() publishes a result. A LinkageError is rethrown unchanged so the
         * caller can report that the device is unsupported; any other failure becomes a
         * ModelLoadException.
         */
        synchronized OfflineRecognizer awaitRecognizer() throws InterruptedException {
            while (!loaded) wait();
            if (recognizer != null) return recognizer;
            if (loadError instanceof LinkageError) throw (LinkageError) loadError;
            throw new ModelLoadException(loadError);
        }

        /** Returns the recognizer to the cache; a load that finishes later is returned on arrival. */
        synchronized void releaseRecognizer() {
            // Idempotent, because decodeLoop's finally block calls it on every exit path.
            if (released) return;
            released = true;
            if (recognizer != null) {
                recognizer = null;
                RecognizerCache.returnRecognizer();
            }
        }

        @Override
        public void run() {
            OfflineRecognizer loadedRecognizer = null;
            Throwable loadFailure = null;
            try {
                loadedRecognizer = RecognizerCache.getRecognizer(context);
            } catch (RuntimeException | LinkageError error) {
                loadFailure = error;
            }
            synchronized (this) {
                // The session has already ended, so hand back a late recognizer at once. Otherwise
                // the cache's busy flag would never clear.
                if (released) {
                    if (loadedRecognizer != null) RecognizerCache.returnRecognizer();
                } else {
                    recognizer = loadedRecognizer;
                    loadError = loadFailure;
                    loaded = true;
                    notifyAll();
                }
            }
        }
    }

    private static final class ModelLoadException extends RuntimeException {
        ModelLoadException(Throwable cause) { super(cause); }
    }

    /**
     * Holds 30 s at 16 kHz and doubles when full.
     */
    private float[] audioBuffer = new float[480000];
    private int bufferLength;
    /** Samples already scanned for a clause boundary. */
    private int processedLength;

    LocalSpeechRecognizer(Context context, SpeechCallbacks.Listener listener) {
        super(context, listener, 60000L);
    }

    private void reportUnsupported() {
        emitError("On-device dictation isn't supported on this phone.", "");
    }

    private void reportLoadFailure() {
        emitError("The speech model couldn't load.", "");
    }

    @Override
    void decodeLoop() {
        // Completed clauses are committed to this transcript and dropped from the buffer, so the decoder
        // only ever works on the clause being spoken.
        StringBuilder transcript = new StringBuilder();
        SilenceDetector endpointer = new SilenceDetector();
        // The loading notice is shown only when the cache does not already hold this model.
        if (!RecognizerCache.isLoadedFor(SpeechModel.PARAKEET)) postIfActive(this::reportLoading);
        ModelLoaderThread modelLoader = new ModelLoaderThread();
        modelLoader.start();
        try {
            // Samples of finished clauses at the front of the buffer, waiting for the model.
            int pendingSamples = 0;
            while (true) {
                float[] captured = takeAudio();
                if (captured == null) {
                    if (stopped) {
                        // Cancelled: discard the take; the finally block returns the recognizer.
                        return;
                    }
                    // At the end of audio, wait for the model even though live decoding never
                    // blocks on it.
                    OfflineRecognizer recognizer = modelLoader.awaitRecognizer();
                    // Decode the pending clauses, then the padded remainder if it is long enough.
                    if (pendingSamples > 0) {
                        AbstractDecoder.appendSegment(transcript, decodeSegment(recognizer, pendingSamples, false));
                    }
                    // 3200 samples is 200 ms at 16 kHz. A shorter remainder is dropped rather than
                    // decoded.
                    if (bufferLength > 3200) {
                        AbstractDecoder.appendSegment(transcript, decodeSegment(recognizer, bufferLength, true));
                    }
                    postResult(transcript.toString());
                    return;
                }
                appendAudio(captured);
                // Every 50 ms chunk is fed to the endpointer exactly once, as it arrives.
                while (processedLength + 800 <= bufferLength) {
                    float energy = SilenceDetector.rms(audioBuffer, processedLength, processedLength + 800);
                    int cut = endpointer.feed(energy);
                    processedLength += 800;
                    pendingSamples += cut * 800;
                }
                // Decode only when the model is already loaded. Until then, finished clauses
                // accumulate at the front of the buffer and recording is not stalled.
                if (pendingSamples > 0 && modelLoader.isLoaded()) {
                    AbstractDecoder.appendSegment(transcript, decodeSegment(modelLoader.awaitRecognizer(), pendingSamples, false));
                    pendingSamples = 0;
                }
            }
        } catch (InterruptedException ignored) {
            // Interrupted: stop without reporting anything.
        } catch (LinkageError ignored) {
            postIfActive(this::reportUnsupported);
        } catch (ModelLoadException ignored) {
            postIfActive(this::reportLoadFailure);
        } catch (RuntimeException ignored) {
            // Recognition failed; report the text committed so far.
            String finishedText = transcript.toString();
            postIfActive(() -> reportStopped(finishedText));
        } finally {
            // Runs on every exit, including cancellation and errors, so the borrowed recognizer
            // always goes back to the cache.
            modelLoader.releaseRecognizer();
        }
    }

    /**
     * Decodes the first {@code count} buffered samples, zero-padded by 4000 samples when
     * {@code paddedFinalSegment}, and drops them from the buffer so later audio decodes standalone.
     */
    private String decodeSegment(OfflineRecognizer recognizer, int count, boolean paddedFinalSegment) {
        // Zero-pad the tail of the final segment.
        final int PAD_SAMPLES = 4000; // 250 ms at 16 kHz
        int padding = paddedFinalSegment ? PAD_SAMPLES : 0;
        // copyOf copies whatever audio lies past count, so the padding must be zeroed explicitly.
        // For example, 3200 samples plus 4000 of padding gives 7200.
        float[] samples = Arrays.copyOf(audioBuffer, count + padding);
        if (padding > 0) Arrays.fill(samples, count, samples.length, 0.0f);
        // The samples are copied out first, then the rest is shifted to the front. This keeps
        // later clauses starting at index 0.
        System.arraycopy(audioBuffer, count, audioBuffer, 0, bufferLength - count);
        bufferLength -= count;
        // Clamped, because the final decode can consume samples that were never scanned.
        processedLength = Math.max(0, processedLength - count);
        OfflineStream stream = recognizer.createStream();
        try {
            stream.acceptWaveform(samples, 16000);
            recognizer.decode(stream);
            return recognizer.text(stream);
        } finally {
            stream.release();
        }
    }

    private void appendAudio(float[] samples) {
        int required = bufferLength + samples.length;
        if (required > audioBuffer.length) {
            // Grows to at least the required size, doubling to limit repeated copies.
            audioBuffer = Arrays.copyOf(audioBuffer, Math.max(audioBuffer.length * 2, required));
        }
        System.arraycopy(samples, 0, audioBuffer, bufferLength, samples.length);
        bufferLength += samples.length;
    }

    private void reportStopped(String partial) {
        emitError("On-device dictation stopped.", partial);
    }

    private void reportLoading() { emitPartial("Loading speech model\u2026"); }
}
