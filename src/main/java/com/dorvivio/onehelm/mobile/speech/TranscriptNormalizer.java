/*
 * Turns raw speech-recognition text into formatted prose, and separately into a plain lowercase
 * transcript. Text is split into word tokens and one-character punctuation tokens. A fixed
 * sequence of in-place list edits then runs: spoken punctuation becomes marks, fillers and
 * stutters are removed, spoken self-corrections are applied, immediate repeats collapse,
 * caller-supplied phrase and vocabulary substitutions apply, spoken web addresses are joined, and
 * spoken lists become marked lines. The tokens are then rebuilt with spacing and capitalization.
 * The steps share only the token list and the static word tables, and their order matters: marks
 * must exist before the filler and correction steps, which key on commas and sentence ends.
 */
package com.dorvivio.onehelm.mobile.speech;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * All members shown are static, so the class is used through its static methods and the Options
 * holder.
 */
public abstract class TranscriptNormalizer {
    /**
     * Matched against a whole lowercased token, so "um", "ummm", "uhh", "erm", "hmm" and "mm"
     * match but "umbrella" does not.
     */
    private static final Pattern FILLER_PATTERN = Pattern.compile("u+m+|u+h+|uhm+|e+r+m+|er|h+m+|m{2,}");
    /**
     * A lowercased stutter fragment: one to three letters and a hyphen, such as "wh-".
     */
    private static final Pattern STUTTER_PATTERN = Pattern.compile("[a-z]{1,3}-");
    /**
     * Raw Set of number words; it keeps numbers from being merged as repeats, anchors number
     * corrections and blocks single-word correction guesses.
     */
    private static final Set NUMBER_WORDS = splitToSet("zero oh one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty thirty forty fifty sixty seventy eighty ninety hundred thousand million billion");
    /**
     * Single words whose immediate doubling is kept as meant, e.g. "very very" or "no no", plus
     * all number words.
     */
    private static final Set REPEATABLE_WORDS = splitToSet("that had is very really so no yes yeah bye ha haha hey now well ok okay many much more far again too knock come go chop pretty long tut hush night ho la da dum blah bla tsk boo cha choo double triple zero oh one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty thirty forty fifty sixty seventy eighty ninety hundred thousand million billion");
    /**
     * A word from this set just before "period", "comma" or "colon" marks that word as a noun
     * ("grace period", "the comma"), so it is not turned into a mark.
     */
    private static final Set NOUN_CONTEXT_WORDS = splitToSet("a an the this that each every any my your his her our their its grace trial waiting cooling time same first second third last next whole entire short long given");
    /**
     * Case-insensitive whole-word search used only by containsSpokenPunctuation.
     */
    private static final Pattern SPOKEN_PUNCTUATION = Pattern.compile("(?i)\\b(comma|period|question mark|exclamation (mark|point)|full stop|colon|semicolon|new ?line|next line|new paragraph)\\b");
    /**
     * This table and the ones below are filled by the static initializer near the end of the
     * class.
     */
    private static final String[][] CORRECTION_PAIRS;
    private static final String[][] CORRECTION_PHRASES;
    private static final String[][] CORRECTION_CUES;
    /**
     * Single-word cues that start a correction only when a mark precedes them.
     */
    private static final Set AMBIGUOUS_CUES;
    /**
     * Words absorbed into a cue when they stand right before it, e.g. "oh, sorry" or "no, wait".
     */
    private static final Set CUE_PREFIXES;
    private static final String[][] SCRATCH_PHRASES;
    /**
     * Words too common to anchor a one-word correction match.
     */
    private static final Set STOP_WORDS;
    /**
     * Index is list position minus one; the array's length of ten also caps how many list items
     * are collected.
     */
    private static final String[] ORDINALS;
    private static final String[] CARDINALS;
    private static final Set DOMAIN_SUFFIXES;
    private static final Set EMAIL_CUES;
    private static final Set PRONOUNS_AND_ARTICLES;

    /**
     * Runs the full pipeline with fillers removed and corrections applied.
     */
    public static String format(String text, Options options) {
        return normalizeText(text, options, false, false);
    }

    /**
     * A lighter pass for comparing transcripts: no spoken punctuation, phrases, vocabulary,
     * domains or lists, and the result is lowercase words joined by single spaces with all marks
     * dropped. Null text gives "", but options must not be null because its wordFilter is read.
     */
    public static String cleanTranscript(String text, Options options) {
        if (text == null) return "";
        List<String> tokens = tokenize(text.trim());
        // A null predicate removes the markers without recasing the next word, which would be
        // pointless here since the output is lowercased.
        stripJoinMarkers(tokens, null);
        removeFillers(tokens, false);
        applyCorrections(tokens, options.wordFilter);
        removeRepeats(tokens, false);
        StringBuilder builder = new StringBuilder();
        for (String token : tokens) {
            if (isPunctuation(token)) continue;
            if (builder.length() > 0) builder.append(' ');
            builder.append(toLower(token).replace('’', '\''));
        }
        return builder.toString();
    }

    /**
     * Reports whether a spoken mark such as "new line" or "Full Stop" occurs anywhere in the text;
     * text must not be null.
     */
    public static boolean containsSpokenPunctuation(String text) {
        return SPOKEN_PUNCTUATION.matcher(text).find();
    }

    /**
     * With preserveRawCase set, every rewriting step is skipped and only tokenizing, marker
     * removal and rebuilding remain. With preserveFillers set, pattern fillers and stutters still
     * go, but "like", "you know", corrections and list formatting are left alone, and only
     * single-word repeats are merged.
     */
    private static String normalizeText(String text, Options options, boolean preserveFillers, boolean preserveRawCase) {
        if (text == null) return "";
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return "";
        // All-caps input (letters present, none lowercase) is lowered first so that capitalization
        // can be rebuilt, e.g. "HELLO THERE" ends as "Hello there".
        if (trimmed.chars().anyMatch(Character::isLetter) && trimmed.chars().noneMatch(Character::isLowerCase)) trimmed = trimmed.toLowerCase(Locale.ROOT);
        List<String> tokens = tokenize(trimmed);
        // Markers are removed before anything else so that multi-word cues and phrases can match
        // across the place where a marker stood.
        stripJoinMarkers(tokens, options.wordFilter);
        if (!preserveRawCase) {
            // Spoken marks must become real tokens before the filler and correction steps, which
            // look for commas and sentence boundaries.
            if (options.formatPunctuation) replaceSpokenPunctuation(tokens);
            removeFillers(tokens, preserveFillers);
            if (!preserveFillers) applyCorrections(tokens, options.wordFilter);
            removeRepeats(tokens, preserveFillers);
            applyPhraseReplacements(tokens, options.phraseReplacements);
            applyVocabulary(tokens, options.vocabulary, options.vocabularyFilter);
            joinDomains(tokens);
            if (options.formatNumbers && !preserveFillers) formatNumberedList(tokens);
            // Runs after list formatting, so words such as "one" followed by a mark are taken as
            // list markers before number conversion sees them.
            SpokenNumberParser.convertNumbers(tokens);
        }
        String rebuilt = buildText(tokens, options.capitalizeStart, options.capitalizeAfterSentence, options.wordFilter);
        if (!options.keepTrailingPeriod && rebuilt.endsWith(".") && !rebuilt.endsWith("..")) rebuilt = rebuilt.substring(0, rebuilt.length() - 1);
        return options.lowercaseOutput ? rebuilt.toLowerCase(Locale.ROOT) : rebuilt;
    }

    /**
     * Punctuation attaches to the preceding text with no space, words are separated by single
     * spaces, and a break token starts a line. Runs of marks collapse to the strongest, and the
     * word after a sentence end, a break or a list marker is capitalized or, with
     * capitalizeAfterSentence off, possibly lowered.
     */
    private static String buildText(List<String> tokens, boolean capitalizeStart, boolean capitalizeAfterSentence, Predicate<String> commonWords) {
        StringBuilder output = new StringBuilder();
        String previous = null;
        boolean capitalizeNext = capitalizeStart;
        for (String token : tokens) {
            if (isPunctuation(token)) {
                // Marks before the first word are dropped.
                if (previous == null) continue;
                if (isNewline(token)) {
                    while (output.length() > 0 && output.charAt(output.length() - 1) == ' ') output.setLength(output.length() - 1);
                    // A comma or semicolon right before a break is removed, e.g. "eggs,\n" becomes
                    // "eggs\n"; one character is enough because these marks are appended with no
                    // space.
                    if (previous.equals(",") || previous.equals(";")) output.setLength(output.length() - 1);
                    // Consecutive breaks collapse to the longest: "\n" then "\n\n" gives "\n\n",
                    // while "\n\n" then "\n" keeps "\n\n".
                    if (isNewline(previous)) {
                        if (previous.length() >= token.length()) continue;
                        output.setLength(output.length() - previous.length());
                    }
                    output.append(token);
                    previous = token;
                    capitalizeNext = true;
                    continue;
                }
                // Any non-break mark right after a break is dropped.
                if (isNewline(previous)) continue;
                if (isPunctuation(previous)) {
                    // Of two adjacent marks the higher rank wins and equal ranks keep the later
                    // one, so ", ." gives "." and ". ," gives "."; the previous mark is one
                    // character, so trimming one character removes it.
                    if (punctuationRank(token) < punctuationRank(previous)) continue;
                    output.setLength(output.length() - 1);
                }
                output.append(token);
                // Only ".", "?" and "!" request capitalization; commas, colons and semicolons fall
                // through to the shared assignment below.
                if (token.equals(".") || token.equals("?") || token.equals("!")) {
                    previous = token;
                    capitalizeNext = true;
                    continue;
                }
            } else {
                token = fixFirstPersonI(token);
                // A word at the start of a line that is "-" or a number with a period, as
                // formatNumberedList produces, is a list marker, and the word after it gets the
                // sentence-start treatment.
                boolean listMarker = (previous == null || isNewline(previous)) && (token.equals("-") || token.matches("\\d+\\."));
                // With capitalizeAfterSentence off, a word in a capitalizing position, including
                // the first word when capitalizeStart is on, has its initial lowered if
                // commonWords accepts it (or always when commonWords is null), except "I" and its
                // contractions.
                if (capitalizeNext && !capitalizeAfterSentence) {
                    if (previous != null || capitalizeStart) {
                        String lower = toLower(token).replace('’', '\'');
                        if (!lower.equals("i") && !lower.startsWith("i'") && (commonWords == null || commonWords.test(lower))) token = lowerFirst(token);
                    }
                    if (previous == null && !capitalizeStart) token = lowerFirst(token);
                    capitalizeNext = false;
                } else if (capitalizeNext) {
                    // Tokens containing "." or "@", such as joined domains, emails and list
                    // markers, are left uncased.
                    if (!token.contains(".") && !token.contains("@")) token = capitalizeFirst(token);
                    capitalizeNext = false;
                } else if (previous == null && !capitalizeStart) {
                    token = lowerFirst(token);
                }
                // No space at the very start or after a break; after a mark a space is added, so
                // "a", ",", "b" becomes "a, b".
                if (previous != null && !isNewline(previous)) output.append(' ');
                output.append(token);
                if (listMarker) capitalizeNext = true;
            }
            previous = token;
        }
        return output.toString();
    }

    /**
     * Splits on whitespace and peels trailing marks off each piece into separate tokens in order,
     * e.g. "Really?!" gives "Really", "?", "!" and "e.g." gives "e.g", ".". Leading and inner
     * marks stay in the word. Line breaks are discarded as whitespace, so break tokens only come
     * from later steps, and empty text yields an empty list.
     */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        for (String raw : text.split("\\s+")) {
            if (raw.isEmpty()) continue;
            int end = raw.length();
            while (end > 0 && ",.?!:;".indexOf(raw.charAt(end - 1)) >= 0) end--;
            // A piece made only of marks, like "...", yields only mark tokens.
            if (end > 0) tokens.add(raw.substring(0, end));
            while (end < raw.length()) tokens.add(String.valueOf(raw.charAt(end++)));
        }
        return tokens;
    }

    /**
     * The six marks plus the two break tokens.
     */
    static boolean isPunctuation(String token) {
        return token.equals(",") || token.equals(".") || token.equals("?") || token.equals("!") || token.equals(":") || token.equals(";") || isNewline(token);
    }

    private static boolean isNewline(String token) {
        return token.equals("\n") || token.equals("\n\n");
    }

    /**
     * An index past the end counts as a boundary, so checks just after the last token succeed.
     */
    private static boolean isSentenceBoundary(List<String> tokens, int index) {
        if (index >= tokens.size()) return true;
        String token = tokens.get(index);
        return token.equals(".") || token.equals("?") || token.equals("!") || isNewline(token);
    }

    /**
     * Bounds-checked, so callers can probe neighbours freely; word must already be lowercase.
     */
    private static boolean wordAt(List<String> tokens, int index, String word) {
        return index >= 0 && index < tokens.size() && toLower(tokens.get(index)).equals(word);
    }

    /**
     * Counts words going back from index until a mark or the start; a negative index gives 0.
     */
    private static int countPrecedingWords(List<String> tokens, int index) {
        int count = 0;
        while (index >= 0 && !isPunctuation(tokens.get(index))) {
            count++;
            index--;
        }
        return count;
    }

    // Counts the punctuation tokens, other than line breaks, starting at index.
    private static int countPunctuationFrom(List<String> tokens, int index) {
        int count = 0;
        while (index + count < tokens.size() && isPunctuation(tokens.get(index + count)) && !isNewline(tokens.get(index + count))) {
            count++;
        }
        return count;
    }

    /**
     * Out-of-range positions count as boundaries, so the start and end of the text act like
     * punctuation.
     */
    private static boolean isBoundary(List<String> tokens, int index) {
        return index < 0 || index >= tokens.size() || isPunctuation(tokens.get(index));
    }

    /**
     * Strength used by buildText to keep one mark from a run: "?" and "!" beat ".", which beats
     * ":", then ";", then ",".
     */
    private static int punctuationRank(String token) {
        switch (token) {
            case ",": return 1;
            case ";": return 2;
            case ":": return 3;
            case ".": return 4;
            case "?": case "!": return 5;
            default: return 6;
        }
    }

    /**
     * Each recognised phrase is replaced by one mark token, and i then steps past that token. For
     * example "see you then period" ends in ".", while "grace period" and "a period of time" are
     * kept as words.
     */
    private static void replaceSpokenPunctuation(List<String> tokens) {
        int i = 0;
        while (i < tokens.size()) {
            String word = toLower(tokens.get(i));
            String replacement = null;
            int span = 1;
            if (word.equals("new") && wordAt(tokens, i + 1, "paragraph")) {
                replacement = "\n\n";
                span = 2;
            } else if ((word.equals("new") || word.equals("next")) && wordAt(tokens, i + 1, "line")) {
                replacement = "\n";
                span = 2;
            } else if (word.equals("newline")) {
                replacement = "\n";
            } else if (word.equals("question") && wordAt(tokens, i + 1, "mark")) {
                replacement = "?";
                span = 2;
            } else if (word.equals("exclamation") && (wordAt(tokens, i + 1, "mark") || wordAt(tokens, i + 1, "point"))) {
                replacement = "!";
                span = 2;
            } else if (word.equals("full") && wordAt(tokens, i + 1, "stop")) {
                replacement = ".";
                span = 2;
            } else if (word.equals("period") && !NOUN_CONTEXT_WORDS.contains(i > 0 ? toLower(tokens.get(i - 1)) : "") && !wordAt(tokens, i + 1, "of")) {
                replacement = ".";
            } else if (word.equals("comma") && !NOUN_CONTEXT_WORDS.contains(i > 0 ? toLower(tokens.get(i - 1)) : "")) {
                replacement = ",";
            } else if (word.equals("colon") && !NOUN_CONTEXT_WORDS.contains(i > 0 ? toLower(tokens.get(i - 1)) : "")) {
                replacement = ":";
            } else if (word.equals("semicolon")) {
                replacement = ";";
            }
            if (replacement != null) {
                // The span's words are removed at the same index, since each removal shifts the
                // rest left, and the mark is inserted there.
                for (int j = 0; j < span; j++) tokens.remove(i);
                tokens.add(i, replacement);
            }
            i++;
        }
    }

    /**
     * With strict set, only pattern fillers and stutters are removed; otherwise "like" and "you
     * know" are also removed when set off by punctuation. Removals keep i in place so the shifted
     * token is checked next.
     */
    private static void removeFillers(List<String> tokens, boolean strict) {
        int i = 0;
        while (i < tokens.size()) {
            String word = toLower(tokens.get(i));
            // "uh" followed by "oh" is kept as the phrase "uh oh".
            boolean found = FILLER_PATTERN.matcher(word).matches() && (!word.equals("uh") || !wordAt(tokens, i + 1, "oh"));
            // A fragment is removed when the next word starts with its letters: "wh- what" gives
            // "what", while "st- going" is kept. Repeated fragments like "b- b- but" go one at a
            // time.
            if (STUTTER_PATTERN.matcher(word).matches() && i + 1 < tokens.size() && toLower(tokens.get(i + 1)).startsWith(word.substring(0, word.length() - 1))) {
                tokens.remove(i);
                continue;
            }
            if (found) {
                removeFiller(tokens, i, 1);
                continue;
            }
            if (!strict) {
                int span = 0;
                if (word.equals("you") && wordAt(tokens, i + 1, "know")) span = 2;
                else if (word.equals("like")) span = 1;
                if (span > 0 && isBoundary(tokens, i - 1) && (wordAt(tokens, i + span, ",") || i > 0 && tokens.get(i - 1).equals(",") && isSentenceBoundary(tokens, i + span))) {
                    removeFiller(tokens, i, span);
                    continue;
                }
            }
            i++;
        }
    }

    private static void removeFiller(List<String> tokens, int index, int count) {
        for (int i = 0; i < count; i++) tokens.remove(index);
        boolean commaAfter = index < tokens.size() && tokens.get(index).equals(",");
        boolean commaBefore = index > 0 && tokens.get(index - 1).equals(",");
        boolean boundary = index == 0 || isPunctuation(tokens.get(index - 1)) && !commaBefore;
        if (commaAfter && (commaBefore || boundary)) {
            tokens.remove(index);
            if (commaBefore && countPrecedingWords(tokens, index - 2) >= 2) tokens.remove(index - 1);
        }
    }

    /**
     * True when both first characters are uppercase or both are not; both strings must be
     * non-empty.
     */
    private static boolean sameCase(String a, String b) {
        return Character.isUpperCase(a.charAt(0)) == Character.isUpperCase(b.charAt(0));
    }

    /**
     * Only the last phrase word is compared with the token at end; the span then extends back over
     * words, stopping at a mark, until it is as long as the phrase. In "two apples wait three
     * apples", the replacement "three apples" matches "apples" and the span starts at "two".
     * Phrases over eight words are rejected.
     */
    private static int matchBackward(List<String> tokens, int end, List<String> phrase) {
        if (phrase.size() > 8 || end < 0 || isPunctuation(tokens.get(end)) || !toLower(tokens.get(end)).equals(phrase.get(phrase.size() - 1))) return -1;
        int start = end;
        while (start > 0 && !isPunctuation(tokens.get(start - 1)) && end - start + 1 < phrase.size()) start--;
        return start;
    }

    /**
     * Searches the current and previous sentence for the start whose words match the longest
     * prefix of the phrase, not past end. Ties keep the start closest to end. It fails below
     * minLength or when the only match is a single stop word.
     */
    private static int findPhraseStart(List<String> tokens, int end, List<String> phrase, int minLength) {
        int sentenceStart = end;
        int boundariesPassed = 0;
        // The scan passes the first boundary met and stops just after the second.
        while (sentenceStart > 0) {
            if (isSentenceBoundary(tokens, sentenceStart - 1)) {
                boundariesPassed++;
                if (boundariesPassed == 2) break;
            }
            sentenceStart--;
        }
        int bestStart = -1;
        int bestLength = 0;
        for (int start = end; start >= Math.max(0, sentenceStart); start--) {
            int length = 0;
            while (length < phrase.size() && (start + length <= end && !isPunctuation(tokens.get(start + length)) && toLower(tokens.get(start + length)).equals(phrase.get(length)))) length++;
            if (length > bestLength) {
                bestLength = length;
                bestStart = start;
            }
        }
        if (bestLength < minLength || bestLength == 1 && STOP_WORDS.contains(phrase.get(0))) return -1;
        return bestStart;
    }

    /**
     * For each position from the second token on, cue tables are tried in a fixed order: scratch
     * phrases (style 3), cue pairs (2), correction phrases (4), single cues (1), and the first
     * match wins. The words before the cue that the words after it replace are then found, and
     * everything from there through the cue is deleted, leaving the corrected words in place.
     */
    private static void applyCorrections(List<String> tokens, Predicate<String> commonWords) {
        for (int i = 1; i < tokens.size(); i++) {
            if (isPunctuation(tokens.get(i))) continue;
            int cueEnd = -1;
            int style = 0;
            for (String[] phrase : SCRATCH_PHRASES) {
                if (cueEnd < 0) {
                    cueEnd = matchPhraseAt(tokens, i, phrase);
                    if (cueEnd >= 0) style = 3;
                }
            }
            for (String[] phrase : CORRECTION_PAIRS) {
                if (cueEnd < 0) {
                    cueEnd = matchPhraseAt(tokens, i, phrase);
                    if (cueEnd >= 0) style = 2;
                }
            }
            for (String[] phrase : CORRECTION_PHRASES) {
                if (cueEnd < 0) {
                    cueEnd = matchPhraseAt(tokens, i, phrase);
                    if (cueEnd >= 0) style = 4;
                }
            }
            for (String[] phrase : CORRECTION_CUES) {
                if (cueEnd < 0) {
                    cueEnd = matchPhraseAt(tokens, i, phrase);
                    if (cueEnd >= 0) style = 1;
                }
            }
            if (cueEnd < 0) continue;
            // Extend the cue backwards over preceding cue words such as "oh" or "sorry".
            int cueStart = i;
            while (cueStart >= 2) {
                int previous = cueStart - 1;
                while (previous > 0 && tokens.get(previous).equals(",")) previous--;
                if (CUE_PREFIXES.contains(toLower(tokens.get(previous)))) cueStart = previous;
                else break;
            }
            // A cue that reaches the start of the text has nothing before it to correct.
            if (cueStart == 0) continue;
            int after = cueStart - 1;
            boolean hadPunctBefore = isPunctuation(tokens.get(after));
            if (style == 4 && !hadPunctBefore) continue;
            if (style == 1 && cueEnd == i + 1 + countPunctuationFrom(tokens, i + 1) && AMBIGUOUS_CUES.contains(toLower(tokens.get(i))) && !hadPunctBefore) continue;

            while (after >= 0 && tokens.get(after).equals(",")) after--;
            // Nothing but commas precede the cue.
            if (after < 0) continue;
            // Non-scratch styles look back past marks, except breaks, to the last word before the
            // cue.
            if (style != 3) {
                while (after >= 0 && isPunctuation(tokens.get(after)) && !isNewline(tokens.get(after))) after--;
            }
            if (after < 0) continue;
            int matchStart;
            if (style == 3) {
                // Drop the whole sentence before the cue, together with the cue's closing punctuation.
                matchStart = after;
                // Trace: in "Buy milk. Scratch that. Buy eggs." the cue consumes its own ".",
                // matchStart walks back to "Buy", and the result is "Buy eggs.". When the token
                // before the cue is a sentence end, the step back makes the walk cover the
                // sentence that mark closes, mark included.
                if (isSentenceBoundary(tokens, matchStart)) matchStart--;
                matchStart++;
                while (matchStart > 0 && !isSentenceBoundary(tokens, matchStart - 1)) matchStart--;
                if (cueEnd < tokens.size() && isSentenceBoundary(tokens, cueEnd) && !isNewline(tokens.get(cueEnd))) cueEnd++;
            } else {
                List<String> replacement = new ArrayList<>();
                // The replacement is the run of words after the cue up to the next mark,
                // lowercased.
                for (int j = cueEnd; j < tokens.size() && !isPunctuation(tokens.get(j)); j++) replacement.add(toLower(tokens.get(j)));
                if (replacement.isEmpty()) continue;
                // Matchers are tried from strictest to loosest: same last word, then a
                // longest-prefix search, then a short word run ending at the cue whose first word
                // matches.
                matchStart = matchBackward(tokens, after, replacement);
                if (matchStart < 0) matchStart = findPhraseStart(tokens, after, replacement, style == 1 ? 2 : 1);
                // Trace: "send it to John wait to Mary" has replacement "to mary"; the prefix
                // search finds only "to", one word, below style 1's minimum of 2, but the two-word
                // run "to John" starts with "to", so it is deleted with the cue, giving "send it
                // to Mary".
                for (int len = Math.min(4, replacement.size()); matchStart < 0 && len >= 2; len--) {
                    int ngramStart = after - (len - 1);
                    boolean ok = ngramStart >= 0 && toLower(tokens.get(ngramStart)).equals(replacement.get(0));
                    for (int j = ngramStart; ok && j <= after; j++) ok = !isPunctuation(tokens.get(j));
                    if (ok) matchStart = ngramStart;
                }
                // Last guess for pair and phrase cues: a multi-word replacement that starts with
                // no stop or number word replaces just the last word before the cue, when that
                // word is not a stop word and both words match in leading case.
                if (matchStart < 0 && style != 1 && replacement.size() > 1 && !STOP_WORDS.contains(replacement.get(0)) && !STOP_WORDS.contains(toLower(tokens.get(after))) && !NUMBER_WORDS.contains(replacement.get(0)) && sameCase(tokens.get(after), tokens.get(cueEnd))) {
                    matchStart = after;
                }
                if (matchStart < 0) {
                    // Single cues with no match are left in the text.
                    if (style == 1) continue;

                    int replLength = replacement.size();
                    // Number-for-number corrections replace the whole number run: in "set it to
                    // twenty five no wait thirty", the run "twenty five" has two words, so
                    // matchStart lands on "twenty" and the result is "set it to thirty".
                    if (NUMBER_WORDS.contains(toLower(tokens.get(after))) && NUMBER_WORDS.contains(replacement.get(0))) {
                        replLength = 0;
                        while (after - replLength >= 0 && NUMBER_WORDS.contains(toLower(tokens.get(after - replLength)))) replLength++;
                    }

                    if (replLength <= 3) {
                        int start = after;
                        int count = 0;
                        while (start >= 0 && !isPunctuation(tokens.get(start)) && count < replLength) {
                            start--;
                            count++;
                        }
                        // When fewer words than needed stand before a mark, or the span is over
                        // three words, only the cue is deleted.
                        matchStart = count == replLength ? start + 1 : cueStart;
                    } else {
                        matchStart = cueStart;
                    }

                    // A phrase cue that found nothing to replace is left untouched.
                    if (matchStart == cueStart && style == 4) continue;
                }
            }
            // Each removal shifts the rest left, so removing at matchStart repeatedly deletes the
            // whole range.
            for (int j = matchStart; j < cueEnd; j++) tokens.remove(matchStart);
            // Lowercase the word that now continues the sentence.
            if (matchStart < tokens.size() && matchStart > 0 && !isSentenceBoundary(tokens, matchStart - 1)) {
                String nextWord = tokens.get(matchStart);
                if (commonWords != null && !nextWord.equals(lowerFirst(nextWord)) && commonWords.test(toLower(nextWord))) {
                    tokens.set(matchStart, lowerFirst(nextWord));
                }
            }
            // After the loop's increment, scanning resumes at matchStart, so the words brought up
            // are checked for further cues.
            i = Math.max(0, matchStart - 1);
        }
    }

    /**
     * Lowers only a capitalised first letter when no later letter is uppercase, so "USA" is kept,
     * and never lowers "I" or its contractions.
     */
    private static String lowerFirst(String text) {
        if (text.isEmpty() || !Character.isUpperCase(text.charAt(0)) || text.substring(1).chars().anyMatch(Character::isUpperCase)) return text;
        String lower = toLower(text).replace('’', '\'');
        if (lower.equals("i") || lower.startsWith("i'")) return text;
        return Character.toLowerCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Leaves any token with an uppercase letter unchanged; otherwise uppercases the first letter
     * unless a digit comes before it, so "'tis" gives "'Tis" and "3pm" is kept.
     */
    private static String capitalizeFirst(String text) {
        if (text.chars().anyMatch(Character::isUpperCase)) return text;
        for (int i = 0; i < text.length(); i++) {
            char current = text.charAt(i);
            if (Character.isLetter(current)) return text.substring(0, i) + Character.toUpperCase(current) + text.substring(i + 1);
            if (Character.isDigit(current)) return text;
        }
        return text;
    }

    /**
     * Tries four marker kinds in turn: ordinal words ("first", "firstly"), "number" plus a number,
     * bullet words, and bare digits or cardinals with a following mark. The first kind that yields
     * two or more items on one line is rewritten as lines and the method returns. Trace: "My list:
     * first eggs, second milk." becomes "My list:", "\n", "1.", "eggs", "\n", "2.", "milk", which
     * buildText renders as "My list:\n1. Eggs\n2. Milk".
     */
    private static void formatNumberedList(List<String> tokens) {
        for (int kind = 0; kind < 4; kind++) {
            List<int[]> items = new ArrayList<>();
            int i = 0;
            while (i < tokens.size() && items.size() < ORDINALS.length) {
                // Bullets always match against ordinal 0, since every bullet uses the same words.
                int nextOrdinal = kind == 2 ? 0 : items.size();
                // While only one item is held, a later first marker replaces it, so a stray early
                // "first" gives way to a real list start.
                if (kind != 2 && items.size() == 1) {
                    int replacement = matchNumberSpan(tokens, i, 0, kind);
                    if (replacement > 0 && i > items.get(0)[0]) {
                        items.set(0, new int[]{i, replacement});
                        i += replacement;
                        continue;
                    }
                }
                int length = matchNumberSpan(tokens, i, nextOrdinal, kind);
                if (length > 0 && !items.isEmpty()) {
                    int[] previous = items.get(items.size() - 1);
                    // A marker right after the previous marker would make an empty item and is
                    // rejected.
                    if (previous[0] + previous[1] >= i) length = 0;
                }
                if (length > 0) {
                    items.add(new int[]{i, length});
                    i += length;
                    continue;
                }
                i++;
            }
            if (items.size() < 2) continue;
            boolean multiline = false;
            // Items already separated by breaks are left as they are.
            for (int j = items.get(0)[0]; j < items.get(items.size() - 1)[0]; j++) multiline |= isNewline(tokens.get(j));
            if (multiline) continue;
            int blockEnd = items.get(items.size() - 1)[0];
            while (blockEnd < tokens.size() && !isSentenceBoundary(tokens, blockEnd)) blockEnd++;
            // Items are rewritten from last to first so the stored start indices of earlier items
            // stay valid.
            for (int item = items.size() - 1; item >= 0; item--) {
                int start = items.get(item)[0];
                int span = items.get(item)[1];
                int end = item + 1 < items.size() ? items.get(item + 1)[0] : blockEnd;
                end--;
                int limit = end;
                while (limit > start + span - 1 && (tokens.get(limit).equals(",") || tokens.get(limit).equals(";") || tokens.get(limit).equals(".") || toLower(tokens.get(limit)).equals("and") || toLower(tokens.get(limit)).equals("then"))) limit--;
                for (int j = end; j > limit; j--) tokens.remove(j);
                for (int j = 0; j < span; j++) tokens.remove(start);
                while (start < tokens.size() && (tokens.get(start).equals(",") || tokens.get(start).equals(".") || tokens.get(start).equals(":"))) tokens.remove(start);
                if (item == items.size() - 1) {
                    int scan = start;
                    while (scan < tokens.size() && !isSentenceBoundary(tokens, scan)) scan++;
                    // The last item's closing period is removed, and a break is added when more
                    // text follows.
                    if (scan < tokens.size() && tokens.get(scan).equals(".")) tokens.remove(scan);
                    if (scan < tokens.size() && !isNewline(tokens.get(scan))) tokens.add(scan, "\n");
                }
                tokens.add(start, kind == 2 ? "-" : (item + 1) + ".");
                // Inserting the marker and then the break at the same index leaves the break
                // before the marker.
                tokens.add(start, "\n");
            }
            int start = items.get(0)[0];
            while (start > 0 && tokens.get(start - 1).equals(",")) {
                start--;
                tokens.remove(start);
            }
            // Commas before the list are removed, and a colon is added after a leading word, so
            // "So, first wash, second dry" starts with "So:".
            if (start > 0 && !isPunctuation(tokens.get(start - 1))) tokens.add(start, ":");
            // A list at the very start drops the break inserted before its first marker.
            if (start == 0) {
                tokens.remove(0);
            }
            return;
        }
    }

    /**
     * Returns how many tokens form the marker for list position ordinal + 1, or 0. For style 3, a
     * spoken cardinal needs a following period, comma or colon, the mark counts in the length, and
     * later items must be at a list start. Ordinal and "number" styles also need a list start,
     * while bullets do not.
     */
    private static int matchNumberSpan(List<String> tokens, int index, int ordinal, int style) {
        String word = toLower(tokens.get(index));
        if (style == 3) {
            boolean digit = word.equals(String.valueOf(ordinal + 1));
            boolean spoken = word.equals(CARDINALS[ordinal]);
            if (!digit && !spoken) return 0;
            boolean dot = index + 1 < tokens.size() && (tokens.get(index + 1).equals(".") || tokens.get(index + 1).equals(",") || tokens.get(index + 1).equals(":"));
            if (spoken && !dot) return 0;
            if (ordinal > 0 && !precedesListStart(tokens, index)) return 0;
            if (ordinal == 0 && !precedesListStart(tokens, index) && !dot) return 0;
            return dot ? 2 : 1;
        }
        if (style >= 2 || precedesListStart(tokens, index)) {
            if (style == 0) {
                if (word.equals(ORDINALS[ordinal]) || word.equals(ORDINALS[ordinal] + "ly")) return 1;
                return 0;
            }
            if (style == 1) {
                if (word.equals("number") && (wordAt(tokens, index + 1, CARDINALS[ordinal]) || wordAt(tokens, index + 1, String.valueOf(ordinal + 1)))) return 2;
                return 0;
            }
            // Accepts "bullet", "next bullet" or "new bullet", with an optional "point" counted in
            // the length.
            if (!word.equals("bullet") && !((word.equals("next") || word.equals("new")) && wordAt(tokens, index + 1, "bullet"))) return 0;
            int length = word.equals("bullet") ? 1 : 2;
            return wordAt(tokens, index + length, "point") ? length + 1 : length;
        }
        return 0;
    }

    // Removes invisible separator tokens and lowercases the word that follows one mid-sentence.
    private static void stripJoinMarkers(List<String> tokens, Predicate<String> commonWords) {
        int i = 0;
        while (i < tokens.size()) {
            if (!tokens.get(i).equals("\u2063")) {
                i++;
                continue;
            }
            tokens.remove(i);
            // Only mid-sentence words are recased, and only when commonWords accepts the
            // lowercased word and it is not "I" or a contraction of it.
            if (commonWords != null && i < tokens.size() && i != 0 && !isSentenceBoundary(tokens, i - 1) && !tokens.get(i - 1).equals("\u2063")) {
                String word = tokens.get(i);
                String lower = toLower(word).replace('’', '\'');
                if (!lower.equals("i") && !lower.startsWith("i'") && !word.equals(lowerFirst(word)) && commonWords.test(lower)) tokens.set(i, lowerFirst(word));
            }
        }
    }

    /**
     * Switches read by normalizeText; the defaults format punctuation and numbers, capitalise, and
     * keep the trailing period.
     */
    public static final class Options {
        public boolean formatPunctuation = true;
        public boolean capitalizeStart = true;
        public boolean capitalizeAfterSentence = true;
        public boolean formatNumbers = true;
        public boolean keepTrailingPeriod = true;
        public boolean lowercaseOutput = false;
        /**
         * Each entry is {phrase, replacement}; the phrase is lowercase words separated by single
         * spaces, and an empty replacement deletes the match.
         */
        public List<String[]> phraseReplacements = new ArrayList<>();
        /**
         * Spellings that sound-alike words are changed into; only used when vocabularyFilter is
         * set.
         */
        public List<String> vocabulary = new ArrayList<>();
        /**
         * Says whether a lowercased word is common; common words are the ones lowered mid-sentence
         * and, with sentence capitalization off, after sentence ends.
         */
        public Predicate<String> wordFilter;
        /**
         * Says whether a lowercased word is already known; known words are never swapped for
         * vocabulary, and null turns vocabulary matching off.
         */
        public Predicate<String> vocabularyFilter;
    }

    /**
     * At each position, tries to find the longest run of three, two or one words (only one with
     * conversation set) immediately repeated, case-insensitive and without marks, and deletes the
     * second copy without advancing. So "the the the" collapses to "the".
     */
    private static void removeRepeats(List<String> tokens, boolean conversation) {
        int i = 0;
        while (i < tokens.size()) {
            int bestLength = 0;
            for (int length = conversation ? 1 : 3; length >= 1 && bestLength == 0; length--) {
                if (length * 2 + i <= tokens.size()) {
                    boolean repeated = true;
                    for (int j = 0; j < length && repeated; j++) {
                        String first = tokens.get(i + j);
                        String second = tokens.get(i + length + j);
                        repeated = !isPunctuation(first) && !isPunctuation(second) && toLower(first).equals(toLower(second));
                        // Runs of two or three words that involve numbers are kept, so "twenty
                        // five twenty five" survives.
                        if (length > 1 && (NUMBER_WORDS.contains(toLower(first)) || first.chars().anyMatch(Character::isDigit))) repeated = false;
                    }
                    // Single-word repeats are kept for words like "very" and for digit tokens like
                    // "5 5".
                    if (repeated && (length > 1 || !REPEATABLE_WORDS.contains(toLower(tokens.get(i))) && !tokens.get(i).chars().allMatch(Character::isDigit))) bestLength = length;
                }
            }
            if (bestLength == 0) {
                i++;
                continue;
            }
            for (int j = 0; j < bestLength; j++) tokens.remove(i + bestLength);
        }
    }

    /**
     * At each position the first entry in list order whose phrase matches wins. Its words become
     * one token, which keeps the case of the first matched word and is skipped so it cannot match
     * again. After a deletion the same position is checked again.
     */
    private static void applyPhraseReplacements(List<String> tokens, List<String[]> replacements) {
        if (replacements == null || replacements.isEmpty()) return;
        int i = 0;
        while (i < tokens.size()) {
            boolean changed = false;
            for (String[] item : replacements) {
                String[] phrase = item[0].split(" ");
                if (phrase.length + i > tokens.size()) continue;
                boolean matched = true;
                for (int j = 0; j < phrase.length && matched; j++) matched = !isPunctuation(tokens.get(i + j)) && toLower(tokens.get(i + j)).equals(phrase[j]);
                if (!matched) continue;
                boolean capitalized = Character.isUpperCase(tokens.get(i).charAt(0));
                for (int j = 0; j < phrase.length; j++) tokens.remove(i);
                if (!item[1].isEmpty()) {
                    tokens.add(i, capitalizeIf(item[1], capitalized));
                    i++;
                }
                changed = true;
                break;
            }
            if (!changed) i++;
        }
    }

    /**
     * The first word must sit exactly at index; marks between later words are skipped, as are
     * non-break marks after the last word. For example, "no", ",", "wait", "," at 0 returns 4.
     * Returns -1 on no match.
     */
    private static int matchPhraseAt(List<String> tokens, int index, String[] phrase) {
        int i = index;
        for (String word : phrase) {
            while (i < tokens.size() && isPunctuation(tokens.get(i)) && i > index) i++;
            if (!wordAt(tokens, i, word)) return -1;
            i++;
        }
        while (i < tokens.size() && isPunctuation(tokens.get(i)) && !isNewline(tokens.get(i))) i++;
        return i;
    }

    /**
     * A list marker may open the text, follow a mark, or follow "and" or "then" that itself opens
     * the text or follows a mark.
     */
    private static boolean precedesListStart(List<String> tokens, int index) {
        if (index == 0 || isPunctuation(tokens.get(index - 1))) return true;
        String previous = toLower(tokens.get(index - 1));
        return (previous.equals("and") || previous.equals("then")) && (index == 1 || isPunctuation(tokens.get(index - 2)));
    }

    /**
     * Only an all-lowercase replacement gets a capital; mixed-case spellings keep their own
     * casing.
     */
    private static String capitalizeIf(String word, boolean capitalized) {
        return capitalized && !word.isEmpty() && !word.chars().anyMatch(Character::isUpperCase) ? Character.toUpperCase(word.charAt(0)) + word.substring(1) : word;
    }

    /**
     * Each unknown, all-letter token of four or more characters is replaced by the vocabulary
     * entry with the smallest phonetic edit distance. Only entries whose key starts with the same
     * letter and is at least four long qualify, and ties keep the earlier entry.
     */
    private static void applyVocabulary(List<String> tokens, List<String> vocabulary, Predicate<String> knownWords) {
        if (vocabulary == null || vocabulary.isEmpty() || knownWords == null) return;
        int size = vocabulary.size();
        String[] keys = new String[size];
        for (int i = 0; i < size; i++) keys[i] = phoneticKey(toLower(vocabulary.get(i)));
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (token.length() < 4 || !token.chars().allMatch(Character::isLetter)) continue;
            String lower = toLower(token);
            if (knownWords.test(lower)) continue;
            String key = phoneticKey(lower);
            int best = Integer.MAX_VALUE;
            int match = -1;
            for (int j = 0; j < size; j++) {
                // A token already spelled as a vocabulary entry is left as is.
                if (toLower(vocabulary.get(j)).equals(lower)) {
                    match = -1;
                    break;
                }
                if (keys[j].length() < 4 || key.isEmpty() || key.charAt(0) != keys[j].charAt(0)) continue;
                int distance = editDistance(key, keys[j]);
                // Longer keys tolerate two edits, shorter ones one.
                int limit = keys[j].length() >= 7 ? 2 : 1;
                if (distance <= limit && distance < best) {
                    best = distance;
                    match = j;
                }
            }
            if (match >= 0) tokens.set(i, capitalizeIf(vocabulary.get(match), Character.isUpperCase(token.charAt(0))));
        }
    }

    /**
     * Builds a rough sound key: letters outside a-z are dropped, common spellings of one sound are
     * merged, silent letters are removed, vowels are merged and runs collapse. For example "phone"
     * and "fone" both become "fan".
     */
    static String phoneticKey(String text) {
        String word = text.replaceAll("[^a-z]", "");
        if (word.isEmpty()) return word;
        word = word.replaceAll("^wr", "r").replaceAll("^kn", "n").replaceAll("ge$", "J");
        // A final silent e is dropped only from words longer than three letters.
        if (word.length() > 3) word = word.replaceAll("([^aeiou])e$", "$1");
        word = word.replace("tch", "J").replace("dge", "J").replace("ch", "J").replace("sh", "J");
        word = word.replace("zh", "J").replace("dj", "J").replace("ph", "f").replace("ck", "k");
        // Runs after the "ch" rule, so "ch" is not turned into "kh".
        word = word.replace("x", "ks").replace("q", "k").replaceAll("c(?=[eiy])", "s").replace('c', 'k');
        word = word.replace('z', 's').replaceAll("^j", "y").replace('j', 'J').replace("h", "");
        // Drops w after a consonant, and r after a vowel when a consonant or the end follows.
        word = word.replaceAll("(?<=[bdfgklmnprstvJ])w", "").replaceAll("(?<=[aeiou])r(?=[^aeiouy]|$)", "");
        if (word.isEmpty()) return word;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char current = word.charAt(i);
            // Every vowel, and y after the first letter, becomes 'a', and repeated characters
            // collapse, so "letter" yields "lata".
            if ("aeiou".indexOf(current) >= 0 || current == 'y' && i > 0) current = 'a';
            if (result.length() == 0 || result.charAt(result.length() - 1) != current) result.append(current);
        }
        return result.toString();
    }

    /**
     * Levenshtein distance kept in one row; diagonal holds the previous row's value at j - 1. For
     * example "fan" against "fam" gives 1.
     */
    private static int editDistance(String a, String b) {
        int[] current = new int[b.length() + 1];
        for (int i = 0; i <= b.length(); i++) current[i] = i;
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = current[0];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int previous = current[j];
                current[j] = Math.min(Math.min(previous + 1, current[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = previous;
            }
        }
        return current[b.length()];
    }

    /**
     * Uppercases a lone "i" and "i'm", "i've", "i'll", "i'd", keeping the rest of the token,
     * including its apostrophe, as it was.
     */
    private static String fixFirstPersonI(String token) {
        String lower = toLower(token).replace('’', '\'');
        if (lower.equals("i")) return "I" + token.substring(1);
        if (lower.startsWith("i'") && (lower.equals("i'm") || lower.equals("i've") || lower.equals("i'll") || lower.equals("i'd"))) return "I" + token.substring(1);
        return token;
    }

    /**
     * The root locale keeps lowering the same on every device, e.g. no dotless i under a Turkish
     * locale.
     */
    private static String toLower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    private static Set splitToSet(String text) {
        Set words = new HashSet();
        for (String word : text.split(" ")) words.add(word);
        return words;
    }

    static {
        // matchPhraseAt tables are tried in array order and the first match wins, so longer
        // entries come before entries that are their prefixes, as "sorry i mean" before "i mean"
        // and "sorry".
        CORRECTION_PAIRS = new String[][]{{"actually", "wait"}, {"wait", "actually"}, {"wait", "sorry"}, {"no", "wait"}, {"wait", "no"}, {"actually", "no"}, {"no", "actually"}, {"oh", "wait"}, {"no", "sorry"}, {"sorry", "no"}};
        CORRECTION_PHRASES = new String[][]{{"let", "me", "correct", "that"}, {"come", "to", "think", "of", "it"}, {"on", "second", "thoughts"}, {"on", "second", "thought"}, {"make", "that"}, {"i", "meant"}, {"never", "mind"}, {"nevermind"}, {"ignore", "that"}, {"my", "mistake"}, {"correction"}};
        CORRECTION_CUES = new String[][]{{"sorry", "i", "mean"}, {"i", "mean"}, {"or", "rather"}, {"wait"}, {"weight"}, {"wheat"}, {"weigh"}, {"actually"}, {"sorry"}, {"rather"}};
        AMBIGUOUS_CUES = splitToSet("actually sorry rather");
        CUE_PREFIXES = splitToSet("sorry actually wait no oh okay ok");
        SCRATCH_PHRASES = new String[][]{{"scratch", "that"}, {"strike", "that"}, {"delete", "that"}};
        STOP_WORDS = splitToSet("the a an to and i it is of in on at he she we you they that this so but or for with my your");
        ORDINALS = new String[]{"first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth"};
        CARDINALS = new String[]{"one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"};
        DOMAIN_SUFFIXES = splitToSet("com org net io ai co edu gov dev app us uk ca me tv info biz xyz gg ly fm");
        EMAIL_CUES = splitToSet("email emailed e-mail address is to at contact reach");
        PRONOUNS_AND_ARTICLES = splitToSet("a an the this that it it's its i me we us you he him she her they them");
    }

    private static void joinDomains(List<String> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            if (wordAt(tokens, i, "dotcom")) {
                tokens.set(i, "com");
                tokens.add(i, "dot");
            }
        }
        for (int i = 0; i < tokens.size(); i++) {
            if (isPunctuation(tokens.get(i))) continue;
            // Pronouns and articles cannot start a domain, so "it dot com" is left alone.
            if (PRONOUNS_AND_ARTICLES.contains(toLower(tokens.get(i)))) continue;
            if (wordAt(tokens, i, "dot")) continue;
            int end = i + 1;
            while (wordAt(tokens, end, "dot")) {
                // A "dot" at the end or before a mark is not consumed.
                if (end + 1 >= tokens.size() || isPunctuation(tokens.get(end + 1))) break;
                end += 2;
            }
            if (end == i + 1 || !DOMAIN_SUFFIXES.contains(toLower(tokens.get(end - 1)))) continue;
            StringBuilder domain = new StringBuilder(toLower(tokens.get(i)));
            for (int j = i + 2; j < end; j += 2) {
                domain.append('.');
                domain.append(toLower(tokens.get(j)));
            }
            int start = i;
            if (start >= 2 && wordAt(tokens, start - 1, "at") && !isPunctuation(tokens.get(start - 2)) && !PRONOUNS_AND_ARTICLES.contains(toLower(tokens.get(start - 2)))) {
                // The user word must open the text or follow an email cue such as "to" or a mark.
                if (start == 2 || EMAIL_CUES.contains(toLower(tokens.get(start - 3))) || isPunctuation(tokens.get(start - 3))) {
                    domain.insert(0, toLower(tokens.get(start - 2)) + "@");
                    start -= 2;
                }
            }
            for (int j = start; j < end; j++) tokens.remove(start);
            tokens.add(start, domain.toString());
            // Scanning resumes after the joined token.
            i = start;
        }
    }
}
