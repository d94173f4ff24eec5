/*
 * Calls s.g with the activity and logs, rather than rethrows, any RuntimeException.
 */
package org.lorvolin.port135960;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException error) {
            Log.w("AV-PORT-135960", "Update check unavailable", error);
        }
    }
}
