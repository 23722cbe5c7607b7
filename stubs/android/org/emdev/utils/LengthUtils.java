/*
 * Stand-in for EBookDroid's org.emdev.utils.LengthUtils: length checks.
 */
package org.emdev.utils;

public class LengthUtils {

    private LengthUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
