/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity of the SDL3 Android project), holding
 * only what RuntimeActivity uses: the activity that loads the native libraries, lays out mLayout,
 * runs the runtime's main on its own thread with getArguments(), hands commands it doesn't know
 * to onUnhandledMessage, and finishes when main returns. Its native methods are SDL's; the
 * engine stand-in (stubs/runtime) answers them.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The first command value SDL leaves to the app (onUnhandledMessage). */
    protected static final int COMMAND_USER = 0x8000;

    /** The running activity, as SDL keeps it for its native side. */
    public static SDLActivity mSingleton;
    /** The layout the game surface and the app's overlays share. */
    protected static ViewGroup mLayout;
    /** Set when a native library failed to load; the activity then shows nothing of the game. */
    public static boolean mBrokenLibraries = true;

    private Thread mSDLThread;
    private final Handler commandHandler = new Handler(Looper.getMainLooper());

    /** The libraries to load, in order; the last one holds SDL_main. */
    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    /** The arguments handed to SDL_main. */
    protected String[] getArguments() {
        return new String[0];
    }

    /** A command from the native side that SDL itself doesn't handle. */
    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mBrokenLibraries = false;
        try {
            for (String library : getLibraries()) {
                System.loadLibrary(library);
            }
        } catch (UnsatisfiedLinkError | SecurityException error) {
            Log.e(TAG, "a native library failed to load", error);
            mBrokenLibraries = true;
        }
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SDL starts main once its surface exists, which is after the first resume.
        if (mSDLThread == null && !mBrokenLibraries) {
            mSDLThread = new Thread(this::runMain, "SDLThread");
            mSDLThread.start();
        }
    }

    private void runMain() {
        String[] libraries = getLibraries();
        int status = nativeRunMain(libraries[libraries.length - 1], "SDL_main", getArguments());
        Log.v(TAG, "SDL_main returned " + status);
        // Main has returned: the activity ends, as SDL's does.
        runOnUiThread(() -> {
            if (!isFinishing()) {
                finish();
            }
        });
    }

    /** Called by the native side: a command for the UI thread. */
    public static boolean sendMessage(int command, Object param) {
        SDLActivity activity = mSingleton;
        if (activity == null) {
            return false;
        }
        return activity.commandHandler.post(() -> {
            if (!activity.onUnhandledMessage(command, param)) {
                Log.e(TAG, "error handling message, command is " + command);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mSDLThread != null) {
            nativeSendQuit();
            try {
                mSDLThread.join(1000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            mSDLThread = null;
        }
        if (mSingleton == this) {
            mSingleton = null;
        }
        super.onDestroy();
    }

    public static native int nativeRunMain(String library, String function, Object arguments);

    public static native void nativeSendQuit();

    public static native int nativeSetenv(String name, String value);
}
