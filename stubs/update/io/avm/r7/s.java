/*
 * Stand-in for the update check that the release build links in (io.avm.r7.s, called by
 * org.lorvolin.port135960.Entry at every start). Its update server can't be had here, so the
 * check finds nothing and shows nothing.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {
    }

    /** Checks for an update of the app; with no update server there is none to offer. */
    public static void g(Activity activity) {
    }
}
