package com.dorvivio.onehelm.mobile.speech;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether two transcripts belong to the same, unbroken utterance: every word of the
 * candidate must survive in order in the base, and whatever the base has on top may only be
 * disfluency (filler, immediate repeats, correction cues), not replaced content.
 */
public abstract class TranscriptMatcher {
    // A fixed lexicon, not a runtime "filler probability". This only decides whether an unmatched
    // part of the alignment looks like filler around the same words or like a replacement thought.
    private static final Set fillerWords = ImmutableSets.of(new String[]{
            "um", "uh", "er", "erm", "ah", "hmm", "mm",
            "like", "so", "well", "okay", "ok", "right", "yeah", "anyway",
            "basically", "literally",
            "you", "know", "sort", "kind", "of", "i", "mean", "guess", "let's", "see", "let", "me"});

    // Strong words for retracting or correcting an assertion.
    private static final Set correctionWords = ImmutableSets.of(new String[]{
            "wait", "sorry", "actually", "mean", "meant",
            "scratch", "strike", "delete", "mind", "rather",
            "correction", "mistake", "ignore", "thought", "thoughts",
            "make", "no", "correct", "oops"});

    // A one-word gap made of one of these is a retraction unless it is immediately repeated.
    private static final Set retractionCues = ImmutableSets.of(new String[]{
            "actually", "no", "sorry", "rather", "make", "mind", "thought", "mean", "meant", "correct", "delete"});

    // Fillers that, alone in a one-word gap, still need a repeat or correction cue to be accepted.
    private static final Set hedgeWords = ImmutableSets.of(new String[]{
            "you", "know", "sort", "kind", "of", "i", "mean", "guess", "let's", "see", "let", "me"});

    /**
     * True when every word of {@code candidate} appears in {@code base} in order, at most 60% of
     * the base's content words are left unmatched, and every unmatched run of base words is an
     * acceptable disfluency. A null candidate never matches.
     */
    public static boolean isSameUtterance(String base, String candidate) {
        // A null base is not handled: tokenize dereferences it, so callers must pass a non-null
        // base.
        if (candidate == null) return false;
        List baseTokens = tokenize(base);
        List candTokens = tokenize(candidate);
        // An empty base only matches an empty candidate.
        if (baseTokens.isEmpty()) return candTokens.isEmpty();
        if (candTokens.isEmpty()) return false; // candidate erased base

        boolean[] matched = matchedPositions(baseTokens, candTokens);
        if (matched == null) return false;

        // Count the base's content (non-filler) words and how many of them were left unmatched.
        int unmatchedContent = 0;
        int totalContent = 0;
        for (int i = 0; i < baseTokens.size(); i++) if (!fillerWords.contains(baseTokens.get(i))) {
            totalContent++;
            if (!matched[i]) unmatchedContent++;
        }
        // Reject if more than 60% of the base's content words are unmatched.
        if (unmatchedContent * 10 > totalContent * 6) return false;

        int gapStart = 0;
        // Walks the maximal runs of unmatched base tokens; each run must be an acceptable
        // disfluency.
        while (gapStart < baseTokens.size()) {
            if (matched[gapStart]) { gapStart++; continue; }
            int gapEnd = gapStart;
            while (gapEnd < baseTokens.size() && !matched[gapEnd]) gapEnd++;
            if (!isAcceptableGap(baseTokens, gapStart, gapEnd)) return false;
            gapStart = gapEnd;
        }
        return true;
    }

    /**
     * Aligns the two token lists by longest common subsequence and marks which base tokens are
     * matched. Returns null unless every candidate token appears in the base, in order.
     */
    private static boolean[] matchedPositions(List base, List candidate) {
        int b = base.size();
        int c = candidate.size();
        // lengths[i][j] = longest common subsequence of the suffixes base[i:], candidate[j:].
        int[][] lengths = new int[b + 1][c + 1];
        for (int i = b - 1; i >= 0; i--) {
            for (int j = c - 1; j >= 0; j--) {
                lengths[i][j] = base.get(i).equals(candidate.get(j))
                        ? lengths[i + 1][j + 1] + 1
                        : Math.max(lengths[i + 1][j], lengths[i][j + 1]);
            }
        }
        // The common subsequence reaches the candidate's full length only when every candidate
        // word can be matched in order.
        if (lengths[0][0] < c) return null; // some candidate word is missing from base

        boolean[] matched = new boolean[b];
        int i = 0;
        int j = 0;
        while (i < b && j < c) {
            // Matches base[i] only when skipping it would shorten the subsequence, so an earlier
            // duplicate stays unmatched. With base "i i want" and candidate "i want", the first
            // "i" is the gap, and the repeat rule then accepts it.
            if (base.get(i).equals(candidate.get(j))
                    && lengths[i][j] == lengths[i + 1][j + 1] + 1
                    && lengths[i + 1][j] < lengths[i][j]) {
                matched[i] = true;
                i++;
                j++;
            } else {
                i++;
            }
        }
        return matched;
    }

    // An unmatched run is acceptable when it is only filler (but not a lone hedge word), when it is
    // immediately repeated ("I I", "it it"), or when it contains or is directly followed by a
    // correction word -- except for a lone retraction cue.
    private static boolean isAcceptableGap(List base, int start, int end) {
        boolean allFiller = true;
        for (int i = start; i < end && allFiller; i++) allFiller = fillerWords.contains(base.get(i));
        // A lone hedge such as "you" is not accepted as filler. It passes only through the repeat
        // or correction checks below.
        if (allFiller && !(end - start == 1 && hedgeWords.contains(base.get(start)))) return true;
        int length = end - start;
        // The run must be followed at once by an identical run of the same length, and that run
        // must fit inside the base.
        boolean immediateRepeat = end + length <= base.size();
        for (int i = 0; i < length && immediateRepeat; i++) {
            immediateRepeat = base.get(start + i).equals(base.get(end + i));
        }
        if (immediateRepeat) return true;
        // Checked after the repeat test, so "no no" still passes while a bare "no" rejects.
        if (length == 1 && retractionCues.contains(base.get(start))) return false;
        for (int i = start; i < end; i++) if (correctionWords.contains(base.get(i))) {
            return true;
        }
        // A correction word right after the run also counts.
        if (end < base.size() && correctionWords.contains(base.get(end))) return true;
        return false;
    }

    /**
     * Curly apostrophes become straight, so "let’s" matches "let's". Any character other than a-z,
     * 0-9 or an apostrophe splits tokens, and empty pieces are dropped. For example, "Don’t,
     * 'stop'" gives [don't, stop].
     */
    static List tokenize(String text) {
        List words = new ArrayList();
        for (String token : text.toLowerCase(Locale.ROOT)
                .replace('\u2019', '\'')
                .split("[^a-z0-9']+")) {
            token = token.replaceAll("^'+|'+$", ""); // strip leading and trailing apostrophes
            if (!token.isEmpty()) words.add(token);
        }
        return words;
    }
}
