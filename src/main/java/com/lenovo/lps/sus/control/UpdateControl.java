/*
 * Holds two constant switches. Both are false, so isSilentMode and isHiddenMode always return
 * false.
 */
package com.lenovo.lps.sus.control;

/**
 * Update-wide switches that the download reads: in silent or hidden mode the update
 * runs in the background and shows no download notifications.
 */
public class UpdateControl {

    private static final boolean silentMode = false;
    private static final boolean hiddenMode = false;

    /**
     * Private because only the static methods are meant to be used.
     */
    private UpdateControl() {
    }

    /** True when the update is fetched silently (no progress notification). */
    public static boolean isSilentMode() {
        return silentMode;
    }

    /** True when the update runs hidden from the user (no progress notification). */
    public static boolean isHiddenMode() {
        return hiddenMode;
    }
}
