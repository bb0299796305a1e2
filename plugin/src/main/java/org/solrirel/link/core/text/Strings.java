/*
 * Static string helpers that work on code points: strip, a null-tolerant blank check, and
 * truncation.
 */
package org.solrirel.link.core.text;

/**
 * String helpers with a stable contract.
 *
 * <p>These stand in for the JDK methods of the same name: {@link String#strip()} and
 * {@link String#isBlank()} need Java 11.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Removes leading and trailing Unicode whitespace, as {@link String#strip()} does.
     */
    public static String strip(String s) {
        int start = 0;
        int end = s.length();
        // Steps by whole code points, so a whitespace character outside the BMP is removed in one
        // step; for example, " a\t" becomes "a".
        while (start < end && Character.isWhitespace(s.codePointAt(start))) {
            start += Character.charCount(s.codePointAt(start));
        }
        while (end > start && Character.isWhitespace(s.codePointBefore(end))) {
            end -= Character.charCount(s.codePointBefore(end));
        }
        return s.substring(start, end);
    }

    /**
     * Reports whether the string is null, empty or only whitespace.
     */
    public static boolean isBlank(String s) {
        // Null counts as blank, whereas strip itself fails on null.
        return s == null || strip(s).isEmpty();
    }

    /**
     * Cuts the string down to {@code maxLength} characters, leaving shorter strings untouched.
     */
    public static String truncate(String s, int maxLength) {
        // maxLength counts UTF-16 chars: truncate("hello", 3) gives "hel", and a negative
        // maxLength throws.
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }
}
