/*
 * Null-or-empty check for text; a string of spaces counts as not empty.
 */
package org.common.text;

/**
 * Text helpers.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /** True for null or an empty sequence. */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
