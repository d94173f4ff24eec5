/*
 * Stand-in for the game's native runtime (libmain, librexruntime, libSDL3…), which can't run
 * here: a Robolectric shadow that answers RuntimeActivity's native methods, and through
 * ShadowSDLActivity SDL's, from what it is handed. It keeps the environment, the options and the
 * touch input; its main reads the launch arguments, asks for the game folder page when the game
 * root has no default.xex, reports a graphics failure when the custom Vulkan library it is handed
 * is not an ELF shared object, reports boot progress 2 once booted, and then records real frame
 * intervals at the "fps" option until it is told to quit. No game runs, so it has no companion
 * icons and its companion state is "nothing loaded".
 */
package com.zenteto.android;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.ShadowSDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Not instrumented: in an instrumented class System.nanoTime is Robolectric's clock, which stands
// still while the frames run, so the recorded intervals would not be real ones.
@DoNotInstrument
@Implements(RuntimeActivity.class)
public class NativeRuntime extends ShadowSDLActivity {
    /** SDL's first user command: RuntimeActivity opens the game folder page for it. */
    static final int COMMAND_OPEN_GAME_FOLDER = 0x8000;
    private static final int FRAMES_KEPT = 240;

    private static final Map<String, String> ENV = new HashMap<>();
    private static final Map<String, String> OPTIONS = new HashMap<>();
    private static final float[] FRAMES = new float[FRAMES_KEPT];
    private static int frameCount;
    private static int[] touchInput = new int[7];
    private static List<String> arguments = new ArrayList<>();
    private static volatile int bootProgress;
    /** Each main runs while it is the latest one and no quit came. */
    private static volatile int generation;
    private static volatile boolean quit;

    /** What nativeHasConnectedController answers: whether a game controller is plugged in. */
    public static volatile boolean controllerConnected;
    /** The companion state the runtime reports: nothing loaded while no game runs. */
    public static volatile String companionState = "loaded=0";

    public static synchronized String env(String name) {
        return ENV.get(name);
    }

    public static synchronized String option(String key) {
        return OPTIONS.get(key);
    }

    public static synchronized int[] touchInput() {
        return touchInput.clone();
    }

    public static synchronized List<String> arguments() {
        return new ArrayList<>(arguments);
    }

    public static int bootProgress() {
        return bootProgress;
    }

    public static synchronized void setenv(String name, String value) {
        ENV.put(name, value);
    }

    public static void quit() {
        quit = true;
    }

    /** SDL_main: boots from the launch arguments, then runs frames until quit. */
    public static int runMain(String[] args) {
        int mine;
        synchronized (NativeRuntime.class) {
            mine = ++generation;
            quit = false;
            bootProgress = 0;
            frameCount = 0;
            arguments = new ArrayList<>(Arrays.asList(args));
        }
        String root = argument(args, "--game_data_root=");
        bootProgress = 1;
        if (root == null || !GameStorage.hasDefaultXex(new File(root))) {
            SDLActivity.sendMessage(COMMAND_OPEN_GAME_FOLDER, null);
            while (running(mine)) {
                sleep(20);
            }
            return 1;
        }
        String failure = driverFailure();
        if (failure != null) {
            SDLActivity activity = SDLActivity.mSingleton;
            if (activity instanceof RuntimeActivity) {
                ((RuntimeActivity) activity).reportGraphicsFailure(failure);
            }
            return 1;
        }
        bootProgress = 2;
        long last = System.nanoTime();
        while (running(mine)) {
            sleep(Math.max(1, Math.round(1000.0 / framesPerSecond())));
            long now = System.nanoTime();
            synchronized (NativeRuntime.class) {
                System.arraycopy(FRAMES, 1, FRAMES, 0, FRAMES_KEPT - 1);
                FRAMES[FRAMES_KEPT - 1] = (now - last) / 1e6f;
                frameCount = Math.min(FRAMES_KEPT, frameCount + 1);
            }
            last = now;
        }
        return 0;
    }

    private static boolean running(int mine) {
        return !quit && generation == mine;
    }

    private static String argument(String[] args, String prefix) {
        for (String arg : args) {
            if (arg.startsWith(prefix)) {
                return arg.substring(prefix.length());
            }
        }
        return null;
    }

    private static synchronized double framesPerSecond() {
        String fps = OPTIONS.containsKey("fps") ? OPTIONS.get("fps") : ENV.get("DS2_FPS");
        try {
            return fps != null ? Math.max(1, Double.parseDouble(fps)) : 60;
        } catch (NumberFormatException notANumber) {
            return 60;
        }
    }

    /** Why the custom Vulkan driver can't be loaded, or null when there is none or it loads. */
    private static String driverFailure() {
        String dir = env("DS2_CUSTOM_DRIVER_DIR");
        String library = env("DS2_VK_CUSTOM_DRIVER");
        if (dir == null || library == null) {
            return null;
        }
        byte[] header = new byte[18];
        try (InputStream in = new FileInputStream(new File(dir, library))) {
            int read = in.readNBytes(header, 0, header.length);
            // An ELF shared object: the magic, then e_type 3 (ET_DYN), little-endian on Android.
            if (read == header.length && header[0] == 0x7f && header[1] == 'E' && header[2] == 'L'
                    && header[3] == 'F' && header[16] == 3 && header[17] == 0) {
                return null;
            }
            return "Vulkan: the custom driver " + library + " is not an ELF shared object";
        } catch (IOException error) {
            return "Vulkan: the custom driver " + library + " could not be read: "
                    + error.getMessage();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException stop) {
            quit = true;
        }
    }

    @Resetter
    public static synchronized void reset() {
        generation++;
        quit = true;
        ENV.clear();
        OPTIONS.clear();
        touchInput = new int[7];
        arguments = new ArrayList<>();
        bootProgress = 0;
        frameCount = 0;
        controllerConnected = false;
        companionState = "loaded=0";
    }

    @Implementation
    protected static synchronized void nativeSetTouchInput(int left, int up, int right, int down,
            int sideLeftTrigger, int sideRightTrigger, int clickButtons) {
        touchInput = new int[] {left, up, right, down, sideLeftTrigger, sideRightTrigger,
                clickButtons};
    }

    @Implementation
    protected static synchronized void nativeSetOption(String key, String value) {
        OPTIONS.put(key, value);
    }

    @Implementation
    protected static String nativeCompanionState() {
        return companionState;
    }

    @Implementation
    protected static String nativeCompanionPinLittleCores() {
        return "no little cores pinned: the native runtime is not loaded";
    }

    @Implementation
    protected static boolean nativeHasConnectedController() {
        return controllerConnected;
    }

    @Implementation
    protected static byte[] nativeCompanionIcon(long iconId) {
        return null;
    }

    @Implementation
    protected static synchronized int nativeFrameTimes(float[] out) {
        int n = Math.min(frameCount, out.length);
        System.arraycopy(FRAMES, FRAMES_KEPT - n, out, 0, n);
        return n;
    }

    @Implementation
    protected static int nativeBootProgress() {
        return bootProgress;
    }
}
