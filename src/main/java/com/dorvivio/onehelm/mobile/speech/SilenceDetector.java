package com.dorvivio.onehelm.mobile.speech;

import java.util.Arrays;

/**
 * Clause-boundary detection for the on-device decoder. Fed one RMS value per audio window, it
 * tracks a slow noise floor and a decaying peak, and reports how many leading windows to cut once
 * the trailing windows go quiet or the pending run reaches its hard cap.
 */
public final class SilenceDetector {
    private float noiseFloor = -1.0f;   // slow tracker
    private float peakLevel;
    private float[] energies = new float[64];        // RMS per window since the last cut
    private int count;
    private final int minLength;
    private final int maxLength;
    private final int tailWindow;
    private final int searchWindow;

    /** Default tuning for the on-device decoder. */
    public SilenceDetector() {
        // With 50 ms windows this means a 20 s minimum, a 40 s cap, a 700 ms quiet tail and a 5 s
        // search span.
        this(400, 800, 14, 100);
    }

    /**
     * @param minLength          windows to wait before considering a gap
     * @param maxLength          hard cap in windows -- always cut once this long
     * @param tailWindow         trailing windows that must stay below threshold
     * @param searchWindow       windows to scan backward for a minimum to cut
     */
    public SilenceDetector(int minLength, int maxLength, int tailWindow, int searchWindow) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.tailWindow = tailWindow;
        this.searchWindow = searchWindow;
    }

    // Whether the trailing windows are all quiet: below a threshold scaled from the noise floor,
    // capped at 30% of the decaying peak.
    private boolean isTailSilent() {
        // For example, a floor of 0.002 gives 0.0065, but a peak of 0.01 caps the threshold at
        // 0.003.
        float threshold = Math.min(noiseFloor * 2.5f + 0.0015f, peakLevel * 0.3f);

        // Needs count ≥ tailWindow, so minLength must be at least tailWindow.
        for (int i = count - tailWindow; i < count; i++)
            if (energies[i] > threshold) return false;

        return true;
    }

    // RMS energy between [start, end)
    public static float rms(float[] buffer, int start, int end) {
        double sum = 0.0;

        for (int i = start; i < end; i++) sum += buffer[i] * buffer[i];

        // An empty range yields 0 instead of NaN.
        return (end > start) ? (float) Math.sqrt(sum / (end - start)) : 0f;
    }

    /**
     * Records one window's RMS and returns how many leading windows form a finished clause (0 when
     * none). Cuts in the middle of the quiet tail once at least {@code minLength} windows are
     * pending, or after the quietest of the last {@code searchWindow} windows once
     * {@code maxLength} are.
     */
    public int feed(float energy) {
        if (count == energies.length) {
            energies = Arrays.copyOf(energies, count * 2);
        }
        energies[count++] = energy;
        // The floor drops at once to a quieter window and rises only slowly.
        noiseFloor = (noiseFloor < 0.0f || energy < noiseFloor) ? energy : noiseFloor + (energy - noiseFloor) * 0.002f;
        peakLevel = Math.max(energy, peakLevel * 0.995f);
        int cut;
        if (count >= minLength && isTailSilent()) {
            // Keeps half the quiet tail for the next clause: with count 400 and a tail of 14, the
            // cut is 393 and 7 windows remain.
            cut = count - tailWindow / 2;
        } else if (count >= maxLength) {
            int quietest = count - 1;
            for (int i = Math.max(0, count - searchWindow); i < count; i++) {
                if (energies[i] < energies[quietest]) {
                    quietest = i;
                }
            }
            // If no window in the span is quieter than the last one, the whole pending run is cut.
            cut = quietest + 1;
        } else {
            cut = 0;
        }
        if (cut > 0) {
            // Leftover energies move to the front so indices stay relative to the last cut.
            System.arraycopy(energies, cut, energies, 0, count - cut);
            count -= cut;
        }
        return cut;
    }
}
