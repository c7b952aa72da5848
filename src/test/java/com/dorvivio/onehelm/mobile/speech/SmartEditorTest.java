/*
 * Checks how SmartEditor.splitSentences packs sentences into chunks by length, using sentences
 * built from repeated letters.
 */
package com.dorvivio.onehelm.mobile.speech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class SmartEditorTest {
    private static String sentence(int length) {
        // The result ends in a period and is exactly length characters long, so each chunk size in
        // the test can be counted directly.
        return "a".repeat(length - 1) + ".";
    }

    @Test
    public void sentencesJoinIntoChunksOfAboutFourHundredCharacters() {
        assertEquals(List.of("One. Two! Three?"), SmartEditor.splitSentences("One. Two!  Three?"));
        // 300 + 1 + 150 = 451 characters would go past about 400, so the two sentences stay apart.
        assertEquals(2, SmartEditor.splitSentences(sentence(300) + " " + sentence(150)).size());
        List<String> one = SmartEditor.splitSentences(sentence(150) + " " + sentence(200));
        assertEquals(1, one.size());
        // 150 + 1 space + 200 = 351 characters fit in one chunk.
        assertEquals(351, one.get(0).length());
        // A single sentence longer than a chunk is not split.
        assertEquals(List.of(sentence(450)), SmartEditor.splitSentences(sentence(450)));
        assertEquals(List.of(), SmartEditor.splitSentences(""));
    }
}
