/*
 * Part of the engine stand-in (see NativeRuntime): hands Robolectric its shadows and the packages
 * to instrument, and starts the stand-in afresh for every test as a new process would
 * (Robolectric resets only the shadows that a provider names). Found through
 * META-INF/services/org.robolectric.internal.ShadowProvider; it lives outside the instrumented
 * packages, since Robolectric loads it before instrumented code can run.
 */
package com.zenteto.host;

import com.zenteto.android.NativeRuntime;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class EngineShadows implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        NativeRuntime.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[] {"com.zenteto.android", "org.libsdl.app"};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Arrays.asList(
                new SimpleEntry<>("org.libsdl.app.SDLActivity", "org.libsdl.app.ShadowSDLActivity"),
                new SimpleEntry<>("com.zenteto.android.RuntimeActivity",
                        "com.zenteto.android.NativeRuntime"));
    }
}
