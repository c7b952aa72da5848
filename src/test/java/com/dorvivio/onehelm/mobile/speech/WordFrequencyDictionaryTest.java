/*
 * Builds WordFrequencyDictionary from in-memory word lists and checks which entries isKnown and
 * isFrequentWord accept after filtering, case folding and overrides.
 */
package com.dorvivio.onehelm.mobile.speech;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class WordFrequencyDictionaryTest {
    /**
     * The main list and the overrides are passed as UTF-8 streams, and a null overrides string
     * passes no override stream at all.
     */
    private static WordFrequencyDictionary dictionary(String main, String overrides) throws IOException {
        return new WordFrequencyDictionary(new ByteArrayInputStream(main.getBytes(StandardCharsets.UTF_8)),
            overrides == null ? null : new ByteArrayInputStream(overrides.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void singleLettersAndUnlistedPairsAreDropped() throws IOException {
        // Each line of the main list is a word, a tab and a count.
        WordFrequencyDictionary words = dictionary("a\t100\ns\t90\ni\t80\nok\t70\nxq\t60\nTV\t50\nthe\t40\n", null);
        assertTrue(words.isKnown("a"));
        assertTrue(words.isKnown("I"));
        assertFalse(words.isKnown("s"));
        assertTrue(words.isKnown("ok"));
        assertFalse(words.isKnown("xq"));
        // "TV" is dropped even though "ok" is kept, so only some two-letter entries survive.
        assertFalse(words.isKnown("tv"));
        assertTrue(words.isKnown("The"));
    }

    @Test
    public void theOverrideFileRecasesRecountsAndRemoves() throws IOException {
        // In the override file, a line starting with # and a blank line are skipped, a bare word
        // changes an entry's casing, and a count replaces the listed count, with 0 removing the
        // word.
        WordFrequencyDictionary words = dictionary("iphone\t20000\nwalk\t500\nMonday\t1698\n",
            "# overrides\niPhone\nZyzzyva\n\nwalk\t20000\nmonday\t0\n");
        assertTrue(words.isKnown("iphone"));
        // Once the entry is written as "iPhone", it is no longer frequent even though its count of
        // 20000 is high.
        assertFalse(words.isFrequentWord("iphone"));
        // A word that appears only in the overrides does not become known.
        assertFalse(words.isKnown("zyzzyva"));
        assertTrue(words.isFrequentWord("walk"));
        assertFalse(words.isKnown("monday"));
    }

    @Test
    public void frequentWordsAreCommonAndUncapitalised() throws IOException {
        WordFrequencyDictionary words = dictionary("the\t15000\nwalk\t9999\nJohn\t12000\n", null);
        assertTrue(words.isFrequentWord("THE"));
        // 9999 is below the frequency threshold, while 15000 and 20000 elsewhere are above it.
        assertFalse(words.isFrequentWord("walk"));
        // "John" has a high count of 12000 but is capitalised, so it is not frequent.
        assertFalse(words.isFrequentWord("john"));
        assertFalse(words.isFrequentWord("nowhere"));
        // The lowercase entry with 15000 keeps "the" frequent even though a capitalised duplicate
        // with 300 also appears.
        assertTrue(dictionary("the\t15000\nThe\t300\n", null).isFrequentWord("the"));
    }
}
