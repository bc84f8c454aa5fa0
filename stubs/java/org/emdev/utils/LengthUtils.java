package org.emdev.utils;

/**
 * Stand-in for the EBookDroid PDF viewer's LengthUtils: length checks on text.
 */
public class LengthUtils {
    private LengthUtils() {
    }

    /** True for null or empty text. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
