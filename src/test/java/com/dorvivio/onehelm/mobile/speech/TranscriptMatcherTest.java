/*
 * Checks TranscriptMatcher.isSameUtterance, which should accept a second transcript that differs
 * only by dropped disfluencies, case or punctuation, and reject any change of content.
 */
package com.dorvivio.onehelm.mobile.speech;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TranscriptMatcherTest {
    @Test
    public void theSameUtteranceMayOnlyLoseDisfluencies() {
        assertTrue(TranscriptMatcher.isSameUtterance("i i want to go", "I want to go."));
        assertTrue(TranscriptMatcher.isSameUtterance("um so i want it", "i want it"));
        // "no wait" counts as a correction, so dropping "go" along with it is still the same
        // utterance.
        assertTrue(TranscriptMatcher.isSameUtterance("i want to go no wait stay", "i want to stay"));
        assertTrue(TranscriptMatcher.isSameUtterance("no no i want it", "no i want it"));
        assertTrue(TranscriptMatcher.isSameUtterance("Don\u2019t, 'stop'", "don't stop"));
        assertFalse(TranscriptMatcher.isSameUtterance("i like cats", "i like dogs"));
        assertFalse(TranscriptMatcher.isSameUtterance("i want you to go", "i want to go"));
        // Here "no" carries meaning, so dropping it changes the utterance.
        assertFalse(TranscriptMatcher.isSameUtterance("i want no cake", "i want cake"));
        assertFalse(TranscriptMatcher.isSameUtterance("apples bananas cherries dates", "apples"));
        // A null second transcript is expected to give false, not an exception.
        assertFalse(TranscriptMatcher.isSameUtterance("i want it", null));
        assertTrue(TranscriptMatcher.isSameUtterance("", ""));
        // An empty first transcript matches only an empty second one.
        assertFalse(TranscriptMatcher.isSameUtterance("", "i"));
    }
}
