/*
 * Runs an optional native editing model over a finished transcript on a single background thread,
 * and falls back to the input text when the library, the model or an edit is unavailable or
 * rejected. cleanAsync queues work on the executor; ensureLoaded loads the library and model
 * lazily into static fields that only executor tasks touch, and release frees the model there too.
 * cleanText cuts the text into chunks, edits each one within a shared time budget, and keeps an
 * edit only when it matches the baseline utterance.
 */
package com.dorvivio.onehelm.mobile.speech;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Optional on-device cleanup of a transcript with a small native editing
 * model.
 *
 * <p>Invoked from {@code finish}, only for a session that opted in; the
 * cleaned text is checked against what was said before it is used.
 */
abstract class SmartEditor {

    /**
     * One thread runs all cleanup, load and release tasks in order, so the plain static handle and
     * flags are never used by two threads at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "SoftKeys smart cleanup"));

    private static boolean nativeLoaded;
    private static boolean nativeFailed;
    private static long nativeHandle;

    /**
     * Runs the cleanup on the editor thread and hands the result to the
     * callback, or the original text when the model is unavailable or fails.
     */
    static void cleanAsync(Context context, String text, TranscriptNormalizer.Options options,
                           Consumer<String> callback) {
        Context app = context.getApplicationContext();
        executor.execute(() -> {
            String cleaned = text;
            try {
                if (ensureLoaded(app)) {
                    cleaned = cleanText(text, options);
                }
            } catch (RuntimeException | LinkageError ignored) {}
            callback.accept(cleaned);
        });
    }

    private static String cleanText(String text, TranscriptNormalizer.Options options) {
        // One 8-second budget covers every chunk. Each edit gets at most min(4000, remaining) ms,
        // and edits stop once 300 ms or less remain.
        long deadline = System.currentTimeMillis() + 8000;
        StringBuilder out = new StringBuilder();
        for (String sentence : splitSentences(text)) {
            // Sentences with spoken punctuation are left to the parser, not
            // the model.
            String baseline = options.formatPunctuation && TranscriptNormalizer.containsSpokenPunctuation(sentence)
                    ? "" : TranscriptNormalizer.cleanTranscript(sentence, options);
            String result = null;
            long remaining = deadline - System.currentTimeMillis();
            if (!baseline.isEmpty() && remaining > 300) {
                byte[] output = nativeEdit(nativeHandle, baseline.getBytes(StandardCharsets.UTF_8),
                        Math.min(400, baseline.length() / 2 + 64), Math.min(4000, remaining));
                if (output != null) {
                    result = new String(output, StandardCharsets.UTF_8).trim();
                }
            }
            if (out.length() > 0) out.append(' ');
            // An empty baseline leaves result null, so the raw chunk is kept unchanged.
            out.append(result != null && TranscriptMatcher.isSameUtterance(baseline, result) ? result : sentence);
        }
        return out.toString();
    }

    /** Sentence-ish chunks for the model, joined while they stay within
     *  about 400 characters. */
    static List<String> splitSentences(String text) {
        List<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Splits after '.', '!' or '?' followed by whitespace, and keeps the punctuation on each
        // part.
        for (String part : text.split("(?<=[.!?])\\s+")) {
            // A single part longer than 400 characters still becomes its own chunk. Empty text
            // yields no chunks at all.
            if (current.length() > 0 && current.length() + part.length() > 400) {
                chunks.add(current.toString());
                current.setLength(0);
            }
            if (current.length() > 0) current.append(' ');
            current.append(part);
        }
        if (current.length() > 0) chunks.add(current.toString());
        return chunks;
    }

    static boolean isAvailable(Context context) {
        return supportsDevice() && SpeechModel.EDITOR.isInstalled(context);
    }

    static void release() {
        executor.execute(() -> {
            // A zero handle means no model is loaded. Resetting it lets ensureLoaded load the
            // model again later.
            if (nativeHandle != 0) {
                nativeFree(nativeHandle);
                nativeHandle = 0;
            }
        });
    }

    /**
     * Needs arm64 with the dotprod extension, read back from
     * /proc/cpuinfo rather than inferred from the ABI name.
     */
    static boolean supportsDevice() {
        boolean arm64 = false;
        for (String abi : Build.SUPPORTED_ABIS) {
            arm64 |= abi.equals("arm64-v8a");
        }
        if (!arm64) return false;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Padding the line with spaces makes asimddp match only as a whole word, even at
                // the start or end of the line.
                if (line.startsWith("Features") && (" " + line + " ").contains(" asimddp ")) {
                    return true;
                }
            }
        } catch (IOException e) {}
        return false;
    }

    private static boolean ensureLoaded(Context context) {
        if (nativeHandle != 0) return true;
        if (nativeFailed || !isAvailable(context)) return false;
        if (!nativeLoaded) {
            try {
                System.loadLibrary("softkeys-editor");
                nativeLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                // After the library fails to load once, no later call tries again. A zero handle
                // from nativeLoad is not recorded, so the next call retries the model.
                nativeFailed = true;
                return false;
            }
        }
        // Uses half the cores, clamped to 2 to 4: 8 cores gives 4 threads, and 2 cores gives 1,
        // raised to 2.
        int threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
        String model = SpeechModel.EDITOR.getFilePath(context, "handy-editor-350m-Q4_K_M.gguf");
        nativeHandle = nativeLoad(model, threads, 1024);
        return nativeHandle != 0;
    }

    private static native long nativeLoad(String modelPath, int threads, int contextTokens);

    private static native byte[] nativeEdit(long handle, byte[] utf8, int maxEditTokens, long deadlineMs);

    private static native void nativeFree(long handle);
}
