// Plain stand-in for sherpa-onnx's OfflineRecognizer, a native neural speech engine whose 650 MB
// model no registry serves (see README).
package com.k2fsa.sherpa.onnx;

import java.io.File;

/**
 * "Hears" 10 ms blocks of 160 samples (16 kHz): a block whose samples all hold the same non-zero
 * value v is the character (char) Math.round(v * 32768), and any other block is silence.
 */
public class OfflineRecognizer {
    private static final int BLOCK = 160;

    /** Throws IllegalArgumentException when a model file is missing, as a failed load does. */
    public static OfflineRecognizer nemoTransducer(String encoder, String decoder, String joiner, String tokens, int threads) {
        for (String path : new String[] { encoder, decoder, joiner, tokens })
            if (!new File(path).isFile()) throw new IllegalArgumentException("Cannot load " + path);
        return new OfflineRecognizer();
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    public void decode(OfflineStream stream) {
        StringBuilder text = new StringBuilder();
        for (int start = 0; start + BLOCK <= stream.length; start += BLOCK) {
            float value = stream.samples[start];
            boolean steady = value != 0f;
            for (int i = start + 1; steady && i < start + BLOCK; i++) steady = stream.samples[i] == value;
            if (steady) text.append((char) Math.round(value * 32768));
        }
        stream.text = text.toString();
    }

    public String text(OfflineStream stream) {
        return stream.text;
    }

    public void release() {
    }
}
