/*
 * Runs TranscriptNormalizer.format with default Options on dictated phrases and checks the text
 * that comes out. The cases cover spoken punctuation, fillers, corrections, repeats, web addresses
 * and lists, plus cleanTranscript's lowercase word output.
 */
package com.dorvivio.onehelm.mobile.speech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranscriptNormalizerTest {
    private static String format(String text) {
        // Every format case uses a fresh default Options, so no setting carries over between
        // assertions.
        return TranscriptNormalizer.format(text, new TranscriptNormalizer.Options());
    }

    @Test
    public void spokenPunctuationBecomesMarks() {
        assertEquals("Hello, how are you?", format("hello comma how are you question mark"));
        // "period" in the middle of a phrase stays a word, so only some uses of a mark word become
        // punctuation.
        assertEquals("The grace period ends", format("the grace period ends"));
        // A spoken mark that follows another one replaces it, so "comma period" leaves just the
        // period.
        assertEquals("Hello.", format("hello comma period"));
        assertEquals("Hello\nWorld", format("hello comma new line world"));
        assertEquals("Hello\n\nWorld", format("hello new line new paragraph world"));
    }

    @Test
    public void fillersAndStuttersGo() {
        assertEquals("So I think we should go", format("so um I think we should uh go"));
        assertEquals("So, it works", format("So, like, it works"));
        assertEquals("I think you know the answer", format("I think you know the answer"));
        // "uh" is kept when it is part of "uh oh", even though "uh" on its own is removed as a
        // filler.
        assertEquals("Uh oh that broke", format("uh oh that broke"));
        assertEquals("This is it", format("th- this is it"));
    }

    @Test
    public void correctionsReplaceWhatTheyCorrect() {
        assertEquals("Put it in the blue box", format("put it in the red box, sorry, the blue box"));
        assertEquals("We need four", format("we need three, make that four"));
        // The correction drops "twenty five", and the number that is left is also turned into
        // digits.
        assertEquals("30", format("twenty five, no wait, thirty"));
        assertEquals("I like dogs", format("I like cats. scratch that. I like dogs"));
        assertEquals("It was actually fine", format("it was actually fine"));
    }

    @Test
    public void repeatsCollapseUnlessTheyAreMeant() {
        assertEquals("The end", format("the the the end"));
        assertEquals("We should go", format("we should we should go"));
        // Words repeated for emphasis such as "very", and repeated answers such as "no", survive,
        // while repeated articles and phrases collapse.
        assertEquals("Very very good", format("very very good"));
        assertEquals("No no no", format("no no no"));
    }

    @Test
    public void domainsAndEmailAddressesJoin() {
        assertEquals("Visit example.co.uk", format("visit example dot co dot uk"));
        assertEquals("Email me at bob@gmail.com", format("email me at bob at gmail dot com"));
        // "dot com" after an ordinary word is not joined into a domain.
        assertEquals("Look at it dot com", format("look at it dot com"));
    }

    @Test
    public void spokenListsBecomeNumberedLines() {
        // The text before the first ordinal ends up as a heading with a colon.
        assertEquals("Buy these:\n1. Eggs\n2. Milk", format("Buy these, first eggs, second milk."));
        assertEquals("1. Apples\n2. Pears", format("number one apples, number two pears"));
        assertEquals("- Milk\n- Bread", format("bullet point milk bullet point bread"));
    }

    @Test
    public void cleanTranscriptIsLowercaseWordsOnly() {
        assertEquals("hello world it is fine",
            TranscriptNormalizer.cleanTranscript("Hello, World. It is, um, fine!", new TranscriptNormalizer.Options()));
    }
}
