// Plain stand-in for sherpa-onnx's OfflineStream (see OfflineRecognizer and README).
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

/** The audio of one decode, and the text that the recognizer found in it. */
public class OfflineStream {
    float[] samples = new float[0];
    int length;
    String text = "";

    public void acceptWaveform(float[] input, int sampleRate) {
        samples = Arrays.copyOf(samples, length + input.length);
        System.arraycopy(input, 0, samples, length, input.length);
        length += input.length;
    }

    public void release() {
    }
}
