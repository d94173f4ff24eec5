/*
 * Part of the engine stand-in (see com.zenteto.android.NativeRuntime): answers SDL's native
 * methods under Robolectric. The shadow of SDLActivity extends Robolectric's activity shadow, so
 * the activity keeps its own.
 */
package org.libsdl.app;

import com.zenteto.android.NativeRuntime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {
    @Implementation
    protected static int nativeRunMain(String library, String function, Object arguments) {
        return NativeRuntime.runMain((String[]) arguments);
    }

    @Implementation
    protected static void nativeSendQuit() {
        NativeRuntime.quit();
    }

    @Implementation
    protected static int nativeSetenv(String name, String value) {
        NativeRuntime.setenv(name, value);
        return 0;
    }
}
