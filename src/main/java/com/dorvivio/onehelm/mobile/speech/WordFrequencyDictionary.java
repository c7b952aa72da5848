/*
 * Loads a tab-separated list of words and counts, applies an optional override file, and indexes
 * the result for case-insensitive lookups of how common a word is. The constructor gathers counts
 * in frequencies, with caseFolded pointing each lowercase form at its current spelling so
 * overrides can recase or drop it. It then builds DictionaryEntry objects sorted by descending
 * count and, from that array, fills wordIndex, knownWords and the per-first-letter buckets.
 * isFrequentWord and isKnown only read these finished maps.
 */
package com.dorvivio.onehelm.mobile.speech;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class WordFrequencyDictionary {

    /**
     * Two-letter words kept from the main list; any other two-letter entry is dropped on load.
     */
    private static final Set commonShortWords;
    /**
     * Lowercased spelling mapped to the highest-count entry with that spelling.
     */
    private final Map<String, DictionaryEntry> wordIndex;
    /**
     * Letters-only forms of the kept entries.
     */
    private final Set knownWords;
    /**
     * Kept entries, highest count first.
     */
    private final DictionaryEntry[] entries;
    /**
     * One array per letter a–z, holding entries whose letterIndices has at least two elements, in
     * descending count order.
     */
    private final DictionaryEntry[][] wordsByFirstLetter;
    private volatile DictionaryEntry[] cachedEntries;
    private volatile Map extraWords;

    /**
     * Main lines are word, tab, count; lines with fewer than two fields are ignored, and a count
     * that is not a valid long throws NumberFormatException. In the extra file, blank and # lines
     * are skipped; a word alone recases an existing word, keeping its count, and is ignored if
     * absent. A word with a count replaces any spelling differing only in case, and a count of 0
     * or less removes the word. extraDict may be null.
     */
    public WordFrequencyDictionary(InputStream mainDict, InputStream extraDict) throws IOException {
        wordIndex = new HashMap<>();
        knownWords = new HashSet();
        wordsByFirstLetter = new DictionaryEntry[26][];
        cachedEntries = new DictionaryEntry[0];
        extraWords = Collections.EMPTY_MAP;
        Map<String, Long> frequencies = new LinkedHashMap<>();
        Map<String, String> caseFolded = new HashMap<>();

        String line;

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(mainDict, StandardCharsets.UTF_8))) {
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t");

                if (parts.length >= 2) {
                    // Skip single-letter entries, but keep "a" and "i" which are real English words
                    if (parts[0].length() != 1 || parts[0].equals("a") || parts[0].equals("i")) {
                        // The check is case-sensitive against the lowercase commonShortWords list.
                        if (parts[0].length() == 2 && !commonShortWords.contains(parts[0])) {
                            continue;
                        }

                        // A repeated word overwrites its earlier count, and caseFolded keeps the
                        // last spelling seen for each lowercase form.
                        frequencies.put(parts[0], Long.parseLong(parts[1]));
                        caseFolded.put(parts[0].toLowerCase(Locale.US), parts[0]);
                    }
                }
            }
        }

        if (extraDict != null) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(extraDict, StandardCharsets.UTF_8))) {
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        String[] parts = line.split("\t");
                        String word = parts[0];
                        String lower = word.toLowerCase(Locale.US);
                        String existingVariant = caseFolded.get(lower);

                        if (parts.length == 1) {
                            if (existingVariant != null) {
                                // Removing and re-adding under the new spelling carries the count
                                // over, as when an override lists a word with different
                                // capitalization.
                                Long frequency = frequencies.remove(existingVariant);

                                frequencies.put(word, frequency);
                                caseFolded.put(lower, word);
                            }
                        } else {
                            long frequency = Long.parseLong(parts[1]);

                            if (existingVariant != null) {
                                frequencies.remove(existingVariant);
                                caseFolded.remove(lower);
                            }

                            if (frequency > 0L) {
                                frequencies.put(word, frequency);
                                caseFolded.put(lower, word);
                            }
                        }
                    }
                }
            }
        }

        List<DictionaryEntry> entryList = new ArrayList<>(frequencies.size());

        for (Map.Entry<String, Long> entry : frequencies.entrySet()) {
            DictionaryEntry de = new DictionaryEntry(entry.getKey(), entry.getValue());

            // Words with no ASCII letters, or more than 26 once reduced to letters, are dropped.
            if (!de.normalized.isEmpty() && de.normalized.length() <= 26) {
                entryList.add(de);
            }
        }

        // List.sort is stable, so equal counts keep their file order.
        entryList.sort((a, b) -> Long.compare(b.frequency, a.frequency));
        entries = entryList.toArray(new DictionaryEntry[0]);
        List<List<DictionaryEntry>> byFirstLetter = new ArrayList<>();

        for (int i = 0; i < 26; i++) {
            byFirstLetter.add(new ArrayList<>());
        }

        for (DictionaryEntry entry : entries) {
            // Entries run from the highest count down, so the most frequent spelling keeps the key.
            wordIndex.putIfAbsent(entry.word.toLowerCase(Locale.US), entry);
            knownWords.add(entry.normalized);

            // Entries that reduce to one run of a letter, such as "a" or "i", get no bucket but
            // stay in wordIndex and knownWords.
            if (entry.letterIndices.length >= 2) {
                byFirstLetter.get(entry.letterIndices[0]).add(entry);
            }
        }

        // Convert the per-letter buckets to arrays
        for (int i = 0; i < 26; i++) {
            wordsByFirstLetter[i] = byFirstLetter.get(i).toArray(new DictionaryEntry[0]);
        }
    }

    /**
     * Lowercases and keeps only ASCII a–z, so "Don't" becomes "dont" and digits or accented
     * letters vanish.
     */
    static String keepLetters(String value) {
        StringBuilder builder = new StringBuilder(value.length());

        for (int i = 0; i < value.length(); i++) {
            char c = Character.toLowerCase(value.charAt(i));

            if (c >= 'a' && c <= 'z') {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    /**
     * The lookup is case-insensitive but also needs a count of at least 10000 and a stored
     * spelling with no uppercase, so a word kept capitalized, as a name would be, is never
     * frequent.
     */
    public boolean isFrequentWord(String word) {
        DictionaryEntry de = wordIndex.get(word.toLowerCase(Locale.US));

        return de != null
                && de.frequency >= 10000L
                && de.word.chars().noneMatch(Character::isUpperCase);
    }

    /**
     * Matches the lowercased word against wordIndex or extraWords; no count threshold applies.
     */
    public boolean isKnown(String word) {
        String lower = word.toLowerCase(Locale.US);

        return wordIndex.containsKey(lower) || extraWords.containsKey(lower);
    }

    static {
        commonShortWords = new HashSet(Arrays.asList(
                ("ad ah ai am an as at aw ax be bi bo by da do eh el em er ex fa go ha he hi hm ho id if in is it la lo ma me mm my no of oh ok on oo op or ow ox pa pi re so ta to uh um up us we ya ye yo "
                        + "tv uk dr mr ms pm vs ps pc cd dj ny dc hr ft lb oz cm km kg mg ml co jr sr st mt vp pr hq iq tb gb mb ui os pe ed cc bf gf eu un")
                        .split(" ")));
    }

    /**
     * Precomputes per-word data: the natural log of the count, the letters-only form, a bit mask
     * of letters present, and letterIndices with consecutive repeats collapsed, so "book" gives
     * [1, 14, 10] and sets bits 1, 10 and 14.
     */
    static final class DictionaryEntry {

        final String word;
        final long frequency;
        final double logFrequency;
        final String normalized;
        final int letterMask;
        final byte[] letterIndices;

        DictionaryEntry(String word, long frequency) {
            this.word = word;
            this.frequency = frequency;
            logFrequency = Math.log(frequency);
            normalized = keepLetters(word);

            byte[] indices = new byte[normalized.length()];
            int distinct = 0;
            int mask = 0;

            for (int i = 0; i < normalized.length(); i++) {
                // index runs from 0 for 'a' to 25 for 'z'.
                int index = normalized.charAt(i) - 'a';

                mask |= 1 << index;

                // Only a change of letter adds an index; repeats further apart are kept, so "noon"
                // gives 13, 14, 13.
                if (distinct == 0 || indices[distinct - 1] != index) {
                    indices[distinct++] = (byte) index;
                }
            }

            letterMask = mask;
            letterIndices = Arrays.copyOf(indices, distinct);
        }
    }

}
