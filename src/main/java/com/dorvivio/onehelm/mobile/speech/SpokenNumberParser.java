/*
 * Rewrites a token list in place so that spoken English numbers become written forms such as clock
 * times, phone numbers, years, ordinals, amounts and measures. convertNumbers first splits
 * hyphenated words like "twenty-one". It then walks the list and, at each number word, tries
 * convertTime, convertPhoneNumber, convertYear, convertOrdinal and convertMeasure in that order
 * until one does not return -1. Each converter reads ahead through tokenAt, which lowercases and
 * tolerates out-of-range indexes, and collapses the words it matched into one token through
 * replaceTokens. parseNumber and parseNumberToken read numeric values, and the static tables built
 * at class load are shared by all methods.
 */
package com.dorvivio.onehelm.mobile.speech;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

abstract class SpokenNumberParser {

    /**
     * Maps "zero" through "nineteen" to 0–19; only the digit words 0–9 count as single digits for
     * isSmallNumber.
     */
    private static final Map<String, Integer> smallNumbers = new HashMap<>();
    /**
     * Maps "twenty" through "ninety" to 20–90 in steps of ten.
     */
    private static final Map<String, Integer> tensNumbers = new HashMap<>();
    /**
     * Maps "first" to "nineteenth" to 1–19 and "twentieth" to "ninetieth" to 20–90.
     */
    private static final Map<String, Integer> ordinalNumbers = new HashMap<>();
    /**
     * Holds only thousand, million and billion; "hundred" is handled apart because it multiplies
     * the current group instead of closing it.
     */
    private static final Map<String, Long> magnitudes = new HashMap<>();
    /**
     * Words that let a lone digit word under ten be converted, as in "five dollars"; without one,
     * "five" stays spelled out.
     */
    private static final Set<String> unitWords;
    /**
     * Time units after which "one" stays in words, so "one hour" is not rewritten.
     */
    private static final Set<String> timeUnitWords;
    /**
     * Words that, placed just before an hour, mark the following pair as a clock time even without
     * am or pm, as in "at three fifteen".
     */
    private static final Set<String> rangeWords;

    /**
     * Each conversion replaces its span with one token at i, and the loop's own i++ steps past
     * that token, so converted text is never re-read. The order matters: "nineteen eighty" must be
     * tried as a year before convertMeasure, whose parseNumber would stop after "nineteen" because
     * a tens word cannot follow a units word.
     */
    static void convertNumbers(List<String> tokens) {
        splitHyphenated(tokens);

        for (int i = 0; i < tokens.size(); i++) {
            String token = tokenAt(tokens, i);

            // A bare "a" starts a number only before "hundred" or a magnitude, as in "a thousand".
            if (smallNumbers.containsKey(token)
                    || tensNumbers.containsKey(token)
                    || ordinalNumbers.containsKey(token)
                    || (token.equals("a") && isMagnitudeAt(tokens, i + 1))) {
                // Each converter returns the index after its replacement, or -1 when it does not
                // apply, leaving tokens untouched.
                int next = convertTime(tokens, i);

                if (next < 0) {
                    next = convertPhoneNumber(tokens, i);
                }

                if (next < 0) {
                    next = convertYear(tokens, i);
                }

                if (next < 0) {
                    next = convertOrdinal(tokens, i);
                }

                if (next < 0) {
                    convertMeasure(tokens, i);
                }
            }
        }
    }

    /**
     * Reads a cardinal number from index without changing tokens. state is the kind of the last
     * word read: 0 nothing, 1 a word under twenty, 2 a tens word, 3 "hundred", 4 a magnitude; each
     * branch stops when the word cannot follow that kind. total holds finished magnitude groups
     * and current the group below them. Trace "two thousand three hundred and five": current 2,
     * total 2000, current 3 then 300, "and" absorbed, current 305, giving 2305 with count 6.
     * Returns null when nothing numeric was read.
     */
    private static ParsedNumber parseNumber(List<String> tokens, int index) {
        long total = 0L;
        long current = 0L;
        int state = 0;
        int cursor = index;
        int used = 0;

        // A leading "a" stands for one, so "a hundred" reads as 100; the "a" counts toward used.
        if (tokenAt(tokens, cursor).equals("a") && isMagnitudeAt(tokens, cursor + 1)) {
            current = 1L;
            state = 1;
            cursor++;
            used++;
        }

        while (cursor < tokens.size()) {
            String token = tokenAt(tokens, cursor);
            Integer smallValue = smallNumbers.get(token);

            if (smallValue != null) {
                // Two words under twenty in a row, such as "five six", are separate numbers, so
                // reading stops.
                if (state == 1) {
                    break;
                }

                // After a tens word only a single digit may follow: "twenty five" is 25 but
                // "twenty twelve" stops at 20.
                if (state == 2 && smallValue >= 10) {
                    break;
                }

                if (state == 2 && current % 10L != 0L) {
                    break;
                }

                current += smallValue;
                state = 1;
                cursor++;
                used++;
                continue;
            }

            Integer tensValue = tensNumbers.get(token);

            if (tensValue != null) {
                if (state == 1 || state == 2) {
                    break;
                }

                if (current % 100L != 0L) {
                    break;
                }

                current += tensValue;
                state = 2;
                cursor++;
                used++;
                continue;
            }

            if (token.equals("hundred")) {
                // "hundred" multiplies only a group of 1–99 read just before it, so "fifteen
                // hundred" is 1500, while "hundred" alone or after another "hundred" stops
                // reading.
                if (state != 1 && state != 2) {
                    break;
                }

                if (current >= 100L || current == 0L) {
                    break;
                }

                current *= 100L;
                state = 3;
                cursor++;
                used++;
                continue;
            }

            Long magnitude = magnitudes.get(token);

            if (magnitude != null) {
                // A magnitude needs a group before it and cannot directly follow another
                // magnitude; it moves group times size into total, so "a million" gives 1000000.
                if (state == 0 || state == 4) {
                    break;
                }

                total += current * magnitude;
                current = 0L;
                state = 4;
                cursor++;
                used++;
                continue;
            }

            // An "and" after "hundred" or a magnitude is absorbed only when a number word follows,
            // so "two thousand and five" reads as 2005.
            if (token.equals("and") && (state == 3 || state == 4)) {
                String next = tokenAt(tokens, cursor + 1);

                if (smallNumbers.containsKey(next) || tensNumbers.containsKey(next)) {
                    cursor++;
                    used++;
                    continue;
                }
            }

            break;
        }

        if (used == 0 || state == 0) {
            return null;
        }

        // Gives back any trailing "and" so it stays in the list for the caller instead of being
        // swallowed into the number.
        while (cursor > index && tokenAt(tokens, cursor - 1).equals("and")) {
            cursor--;
            used--;
        }

        return new ParsedNumber(total + current, cursor, used);
    }

    /**
     * True only for "zero" to "nine"; teens are excluded, so phone and decimal reading take one
     * digit per word.
     */
    private static boolean isSmallNumber(String token) {
        Integer value = smallNumbers.get(token);

        return (value != null) && (value < 10);
    }

    /**
     * Exact millions and billions keep the word, as 3000000 giving "3 million"; 2001–2099 values
     * that are not whole hundreds stay ungrouped so they read like years, as "2024"; everything
     * else gets comma grouping under Locale.ROOT, so 1500 gives "1,500" and 2500000 gives
     * "2,500,000".
     */
    private static String formatNumber(long value) {
        if ((value >= 1000000000L) && (value % 1000000000L == 0L)) {
            return (value / 1000000000L) + " billion";
        }

        if ((value >= 1000000L) && (value % 1000000L == 0L)) {
            return (value / 1000000L) + " million";
        }

        if ((value >= 2000L) && (value < 2100L) && (value % 100L != 0L)) {
            return String.valueOf(value);
        }

        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the device's default locale, so table lookups
     * match.
     */
    private static String normalize(String word) {
        return word.toLowerCase(Locale.ROOT);
    }

    /**
     * Accepts a tens word followed by an ordinal under ten, as "twenty first" giving "21st", or
     * one ordinal above ten, as "eleventh" giving "11th"; "first" to "tenth" alone stay as words.
     * The suffix follows the last digit except for 11–13, which take "th", so 22 gives "22nd" and
     * 12 gives "12th".
     */
    private static int convertOrdinal(List<String> tokens, int index) {
        int end;
        int value;
        String token = tokenAt(tokens, index);
        Integer tens = tensNumbers.get(token);
        Integer ordinal = ordinalNumbers.get(tokenAt(tokens, index + 1));

        if ((tens != null)
                && (ordinal != null)
                && (ordinal < 10)) {
            value = tens + ordinal;
            end = index + 2;
        } else {
            ordinal = ordinalNumbers.get(token);

            if ((ordinal == null) || (ordinal <= 10)) {
                return -1;
            }

            value = ordinal;
            end = index + 1;
        }

        String suffix;
        int teensRemainder = value % 100;

        if ((teensRemainder >= 11) && (teensRemainder <= 13)) {
            suffix = "th";
        } else if (value % 10 == 1) {
            suffix = "st";
        } else if (value % 10 == 2) {
            suffix = "nd";
        } else if (value % 10 == 3) {
            suffix = "rd";
        } else {
            suffix = "th";
        }

        return replaceTokens(tokens, index, end, value + suffix);
    }

    /**
     * Reads a field of at most two tokens as spoken in times and years: "oh" plus a digit 1–9
     * gives that digit, as "oh five" giving 5; "ten" or a teen alone gives 10–19; a tens word
     * takes an optional digit 1–9, as "forty two" giving 42. A lone digit word returns null, so
     * "three" cannot serve as a minute.
     */
    private static ParsedNumber parseNumberToken(List<String> tokens, int index) {
        String token = tokenAt(tokens, index);

        if (token.equals("oh") && isSmallNumber(tokenAt(tokens, index + 1))
                && smallNumbers.get(tokenAt(tokens, index + 1)) > 0) {
            return new ParsedNumber(smallNumbers.get(tokenAt(tokens, index + 1)), index + 2, 2);
        }

        if (smallNumbers.containsKey(token) && (smallNumbers.get(token) >= 10)) {
            return new ParsedNumber(smallNumbers.get(token), index + 1, 1);
        }

        if (tensNumbers.containsKey(token)) {
            String next = tokenAt(tokens, index + 1);

            if (isSmallNumber(next) && (smallNumbers.get(next) > 0)) {
                return new ParsedNumber(tensNumbers.get(token) + smallNumbers.get(next), index + 2, 2);
            }

            return new ParsedNumber(tensNumbers.get(token), index + 1, 1);
        }

        return null;
    }

    /**
     * Collects digit words from index; "oh" counts as 0 only after a digit and when a digit or
     * another "oh" follows, so a final "oh" is left alone. Fewer than three digits is rejected;
     * seven digits are grouped 3-4, ten digits 3-3-4, other lengths stay unbroken, as "nine one
     * one" giving "911".
     */
    private static int convertPhoneNumber(List<String> tokens, int index) {
        if (!isSmallNumber(tokenAt(tokens, index))) {
            return -1;
        }

        StringBuilder digits = new StringBuilder();
        int cursor = index;

        while (cursor < tokens.size()) {
            String token = tokenAt(tokens, cursor);

            if (isSmallNumber(token)) {
                digits.append(smallNumbers.get(token));
                cursor++;
                continue;
            }

            boolean medialOh = token.equals("oh")
                    && (digits.length() > 0)
                    && (isSmallNumber(tokenAt(tokens, cursor + 1))
                    || tokenAt(tokens, cursor + 1).equals("oh"));

            if (!medialOh) {
                break;
            }

            digits.append('0');
            cursor++;
        }

        if (digits.length() < 3) {
            return -1;
        }

        String value = digits.toString();

        if (value.length() == 7) {
            value = value.substring(0, 3) + "-" + value.substring(3);
        } else if (value.length() == 10) {
            value = value.substring(0, 3) + "-" + value.substring(3, 6) + "-" + value.substring(6);
        }

        return replaceTokens(tokens, index, cursor, value);
    }

    /**
     * General fallback for a cardinal with optional decimals and unit handling. Units other than
     * percent and dollar stay as their own tokens after the number, so "twelve miles" becomes "12"
     * followed by "miles". Without a unit the number is still replaced, as "fifteen hundred"
     * giving "1,500".
     */
    private static int convertMeasure(List<String> tokens, int index) {
        ParsedNumber number = parseNumber(tokens, index);

        if (number == null) {
            return -1;
        }

        // Rejects "a million" and "a billion" on their own, while "a thousand" still becomes
        // "1,000".
        if ((number.getCount() == 2)
                && tokenAt(tokens, index).equals("a")
                && (number.getValue() >= 1000000L)) {
            return -1;
        }

        int unitIndex = number.getEnd();
        String value = formatNumber(number.getValue());

        // Digits after "point" are read one word each, "oh" as 0, and the whole part is then
        // written without grouping, so "three point one four" gives "3.14".
        if (tokenAt(tokens, unitIndex).equals("point")
                && (isSmallNumber(tokenAt(tokens, unitIndex + 1))
                || tokenAt(tokens, unitIndex + 1).equals("oh"))) {
            StringBuilder decimals = new StringBuilder();
            int cursor = unitIndex + 1;

            while (isSmallNumber(tokenAt(tokens, cursor)) || tokenAt(tokens, cursor).equals("oh")) {
                decimals.append(tokenAt(tokens, cursor).equals("oh")
                        ? 0
                        : smallNumbers.get(tokenAt(tokens, cursor)));
                cursor++;
            }

            value = number.getValue() + "." + decimals;
            unitIndex = cursor;
        }

        String unit = tokenAt(tokens, unitIndex);

        // A single digit word without decimals is converted only before a unit word, and "one"
        // never before a time unit, so "five" alone and "one hour" stay as words.
        if (number.getCount() == 1
                && number.getValue() < 10L
                && !value.contains(".")) {
            if (!unitWords.contains(unit)) {
                return -1;
            }

            if (number.getValue() == 1L && timeUnitWords.contains(unit)) {
                return -1;
            }
        }

        // Heights under ten feet followed by 0–11 inches become foot and inch marks, as "five foot
        // six inches" giving 5'6"; a trailing "inches" or "inch" is absorbed, and no other unit
        // handling follows.
        if ((unit.equals("foot") || unit.equals("feet")) && number.getValue() < 10L) {
            Integer inches = smallNumbers.get(tokenAt(tokens, unitIndex + 1));

            if (inches != null && inches < 12) {
                value = number.getValue() + "'" + inches + "\"";
                unitIndex += 2;

                if (tokenAt(tokens, unitIndex).equals("inches")
                        || tokenAt(tokens, unitIndex).equals("inch")) {
                    unitIndex++;
                }

                return replaceTokens(tokens, index, unitIndex, value);
            }
        }

        // A decimal before million or billion keeps the word, so "two point five million dollars"
        // gives "$2.5 million".
        if (magnitudes.containsKey(unit) && magnitudes.get(unit) >= 1000000L && value.contains(".")) {
            value = value + " " + unit;
            unitIndex++;
            unit = tokenAt(tokens, unitIndex);
        }

        if (unit.equals("percent")) {
            value = value + "%";
            unitIndex++;
        } else if (unit.equals("dollars") || unit.equals("dollar")) {
            value = "$" + value;
            unitIndex++;

            // Cents attach only when "and", a number under 100 and "cent" or "cents" follow,
            // padded to two digits, as "five dollars and five cents" giving "$5.05"; otherwise the
            // "and" stays in place.
            if (tokenAt(tokens, unitIndex).equals("and")) {
                ParsedNumber cents = parseNumber(tokens, unitIndex + 1);

                if (cents != null && cents.getValue() < 100L
                        && (tokenAt(tokens, cents.getEnd()).equals("cents")
                        || tokenAt(tokens, cents.getEnd()).equals("cent"))) {
                    value = value + "." + (cents.getValue() < 10L ? "0" : "") + cents.getValue();
                    unitIndex = cents.getEnd() + 1;
                }
            }
        }

        return replaceTokens(tokens, index, unitIndex, value);
    }

    /**
     * Removes the half-open span start to end by deleting at start repeatedly, since each removal
     * shifts later tokens down, then inserts value there; end must not exceed the list size.
     * Returns the index just after the inserted token.
     */
    private static int replaceTokens(List<String> tokens, int start, int end, String value) {
        for (int i = start; i < end; i++) {
            tokens.remove(start);
        }

        tokens.add(start, value);

        return start + 1;
    }

    /**
     * True for "hundred" as well as thousand, million and billion.
     */
    private static boolean isMagnitudeAt(List<String> tokens, int index) {
        String token = tokenAt(tokens, index);

        return token.equals("hundred") || magnitudes.containsKey(token);
    }

    /**
     * Splits only a tens word joined to a digit word or an ordinal, as "twenty-one" into "twenty"
     * and "one" or "thirty-first" into "thirty" and "first", storing both parts lowercased. The
     * inserted second part is visited next but has no hyphen, so it is skipped.
     */
    private static void splitHyphenated(List<String> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);

            // indexOf gives -1 for no hyphen and 0 for a leading one; both tokens are left as they
            // are.
            if (token.indexOf('-') <= 0) {
                continue;
            }

            String[] parts = normalize(token).split("-");

            if ((parts.length == 2)
                    && tensNumbers.containsKey(parts[0])
                    && (isSmallNumber(parts[1]) || ordinalNumbers.containsKey(parts[1]))) {
                tokens.set(i, parts[0]);
                tokens.add(i + 1, parts[1]);
            }
        }
    }

    /**
     * Needs an hour word 1–12 and a minute 1–59 from parseNumberToken, as "three fifteen" or "ten
     * oh five", plus either a range word before the hour or am/pm after the minute. Minutes are
     * padded to two digits, as "3:15" or "10:05", and the am/pm token is kept, not consumed.
     */
    private static int convertTime(List<String> tokens, int index) {
        Integer hour = smallNumbers.get(tokenAt(tokens, index));

        if ((hour == null) || (hour < 1) || (hour > 12)) {
            return -1;
        }

        ParsedNumber minute = parseNumberToken(tokens, index + 1);

        if ((minute == null) || (minute.getValue() < 1L) || (minute.getValue() > 59L)) {
            return -1;
        }

        String meridiem = tokenAt(tokens, minute.getEnd());

        if (!rangeWords.contains(tokenAt(tokens, index - 1))
                && !meridiem.equals("am")
                && !meridiem.equals("pm")
                && !meridiem.equals("a.m")
                && !meridiem.equals("p.m")) {
            return -1;
        }

        return replaceTokens(tokens, index, minute.getEnd(),
                hour + ":"
                        + (minute.getValue() < 10L ? "0" : "")
                        + minute.getValue());
    }

    /**
     * Returns the lowercased token, or "" for an index outside the list, so callers can look
     * before 0 or past the end without bound checks.
     */
    private static String tokenAt(List<String> tokens, int index) {
        return (index >= 0) && (index < tokens.size())
                ? normalize(tokens.get(index))
                : "";
    }

    /**
     * Reads one word 18–20 followed by a field from parseNumberToken, as "nineteen eighty four"
     * giving 1984 or "twenty oh five" giving 2005. "twenty five" fails because parseNumberToken
     * reads it as 25 over two tokens, which the end check rejects. A following "hundred" or
     * magnitude also rejects it, as in "nineteen twenty thousand", leaving it to the later
     * converters.
     */
    private static int convertYear(List<String> tokens, int index) {
        ParsedNumber hundreds = parseNumberToken(tokens, index);

        if ((hundreds == null)
                || (hundreds.getEnd() != index + 1)
                || (hundreds.getValue() < 18L)
                || (hundreds.getValue() > 20L)) {
            return -1;
        }

        ParsedNumber remainder = parseNumberToken(tokens, hundreds.getEnd());

        if ((remainder == null) || (remainder.getValue() < 1L)) {
            return -1;
        }

        if (isMagnitudeAt(tokens, remainder.getEnd())) {
            return -1;
        }

        return replaceTokens(tokens, index, remainder.getEnd(),
                String.valueOf(hundreds.getValue() * 100L + remainder.getValue()));
    }

    static {
        // Each word's value is its position in the list, so "nineteen" maps to 19.
        String[] small = "zero one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen"
                .split(" ");

        for (int i = 0; i < small.length; i++) {
            smallNumbers.put(small[i], i);
        }

        String[] tens = "twenty thirty forty fifty sixty seventy eighty ninety".split(" ");

        for (int i = 0; i < tens.length; i++) {
            tensNumbers.put(tens[i], 20 + (i * 10));
        }

        String[] ordinals = "first second third fourth fifth sixth seventh eighth ninth tenth eleventh twelfth thirteenth fourteenth fifteenth sixteenth seventeenth eighteenth nineteenth"
                .split(" ");

        for (int i = 0; i < ordinals.length; i++) {
            ordinalNumbers.put(ordinals[i], i + 1);
        }

        String[] ordinalTens = "twentieth thirtieth fortieth fiftieth sixtieth seventieth eightieth ninetieth"
                .split(" ");

        for (int i = 0; i < ordinalTens.length; i++) {
            ordinalNumbers.put(ordinalTens[i], 20 + (i * 10));
        }

        magnitudes.put("thousand", 1000L);
        magnitudes.put("million", 1000000L);
        magnitudes.put("billion", 1000000000L);

        unitWords = ImmutableSets.of(new String[]{"percent", "dollars", "dollar", "bucks", "cents", "cent",
                "pounds", "pound", "lbs", "ounces", "kilos", "kilograms", "kg",
                "grams", "miles", "mile", "kilometers", "km", "meters", "feet",
                "foot", "inches", "inch", "degrees", "mph", "gb", "mb", "tb",
                "gigs", "minutes", "minute", "hours", "hour", "seconds",
                "days", "weeks", "months", "years", "am", "pm", "a.m", "p.m",
                "o'clock"});
        timeUnitWords = ImmutableSets.of(new String[]{"minute", "hour", "seconds", "days", "weeks", "months",
                "years", "minutes", "hours"});
        rangeWords = ImmutableSets.of(new String[]{"at", "by", "until", "till", "til", "around", "from", "before",
                "after", "since", "about"});
    }

    /**
     * Result of parseNumber or parseNumberToken: value is the number read, end is the index just
     * past the last token used, and count is the number of tokens covered, including a leading
     * "a", an "oh" or an inner "and".
     */
    private record ParsedNumber(long value, int end, int count) {

        /**
         * Two results are equal only when value, end and count all match.
         */
        private boolean matches(Object obj) {
            if (!(obj instanceof ParsedNumber)) {
                return false;
            } else {
                ParsedNumber other = (ParsedNumber) obj;
                return end == other.end && count == other.count && value == other.value;
            }
        }

        private Object[] components() {
            return new Object[]{
                value, end, count
            };
        }

        int getEnd() {
            return end;
        }

        long getValue() {
            return value;
        }

        int getCount() {
            return count;
        }

        @Override
        public final boolean equals(Object obj) {
            return matches(obj);
        }

        @Override
        public final int hashCode() {
            return HashUtil.combineHash(end, count, value);
        }

        @Override
        public final String toString() {
            return ToStringFormatter.formatEntries(components(), ParsedNumber.class, "value;end;count");
        }

        private ParsedNumber(long value, int end, int count) {
            this.value = value;
            this.end = end;
            this.count = count;
        }
    }

}
