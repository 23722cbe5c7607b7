/*
 * Stand-in for the Vitamio player SDK's io.vov.vitamio.Vitamio: the SDK's set-up check. Vitamio
 * needs its native libraries unpacked first; the stand-in plays through the platform player, which
 * needs no set-up, so it always reports ready.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    private Vitamio() {
    }

    public static boolean isInitialized(Context ctx) {
        return true;
    }
}
