/*
 * Feeds SpokenNumberParser.convertNumbers lists of spoken words and checks which words it turns
 * into digits and signs, and which it leaves alone: times, phone numbers, years, ordinals, money,
 * percents, decimals and heights.
 */
package com.dorvivio.onehelm.mobile.speech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpokenNumberParserTest {
    /**
     * The input is split on single spaces, and convertNumbers changes the list in place, so the
     * same list is returned holding the merged tokens.
     */
    private static List<String> convert(String words) {
        List<String> tokens = new ArrayList<>(Arrays.asList(words.split(" ")));
        SpokenNumberParser.convertNumbers(tokens);
        return tokens;
    }

    @Test
    public void timesNeedATimeWordOrAmPm() {
        assertEquals(List.of("at", "7:05", "pm"), convert("at seven oh five pm"));
        assertEquals(List.of("until", "10:30"), convert("until ten thirty"));
        // Without a time word such as "until", or without am/pm, the same words stay two separate
        // numbers.
        assertEquals(List.of("10", "30"), convert("ten thirty"));
    }

    @Test
    public void digitRunsBecomePhoneNumbers() {
        assertEquals(List.of("911"), convert("nine one one"));
        assertEquals(List.of("555-1234"), convert("five five five one two three four"));
        assertEquals(List.of("555-123-4567"), convert("five five five one two three four five six seven"));
        // The leading "oh" is expected to stay a word, and only the run after it becomes digits.
        assertEquals(List.of("oh", "505"), convert("oh five oh five"));
    }

    @Test
    public void yearsAreReadInTwoHalves() {
        assertEquals(List.of("1984"), convert("nineteen eighty four"));
        assertEquals(List.of("2010"), convert("twenty ten"));
        assertEquals(List.of("1905"), convert("nineteen oh five"));
        // A following "thousand" takes "fifty" into 50,000, so "nineteen" is not read as the first
        // half of a year.
        assertEquals(List.of("19", "50,000"), convert("nineteen fifty thousand"));
    }

    @Test
    public void ordinalsAboveTenTakeDigits() {
        assertEquals(List.of("the", "21st"), convert("the twenty first"));
        assertEquals(List.of("the", "12th"), convert("the twelfth"));
        assertEquals(List.of("31st"), convert("Thirty-First"));
        // The names say only ordinals above ten take digits, so "first" stays spelled out.
        assertEquals(List.of("the", "first"), convert("the first"));
    }

    @Test
    public void moneyAndPercentTakeTheirSigns() {
        assertEquals(List.of("$5.05"), convert("five dollars and five cents"));
        assertEquals(List.of("$300"), convert("three hundred dollars"));
        assertEquals(List.of("10%"), convert("ten percent"));
        assertEquals(List.of("two", "cats"), convert("two cats"));
        assertEquals(List.of("a", "million"), convert("a million"));
        // 15 × 100 = 1500, written with a grouping comma.
        assertEquals(List.of("1,500", "people"), convert("fifteen hundred people"));
    }

    @Test
    public void decimalsKeepTheirSpokenDigits() {
        assertEquals(List.of("3.05"), convert("three point oh five"));
        assertEquals(List.of("1200.5"), convert("twelve hundred point five"));
        assertEquals(List.of("2.5 million"), convert("two point five million"));
    }

    @Test
    public void feetAndInchesJoin() {
        assertEquals(List.of("5'6\""), convert("five foot six inches"));
        assertEquals(List.of("6'2\"", "tall"), convert("six feet two tall"));
        // Without a second measure after it, "foot" stays a word and the number stands alone.
        assertEquals(List.of("5", "foot"), convert("five foot"));
    }
}
