package com.zenteto.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;

/** What the tests share: a game folder, a started game, the main looper, a stopped exit. */
final class Harness {
    private Harness() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A game folder with a default.xex in the app folder, where GameStorage looks first. */
    static File gameFolder(Context context) {
        File game = new File(context.getExternalFilesDir(null), "game");
        game.mkdirs();
        try (FileOutputStream xex = new FileOutputStream(new File(game, "default.xex"))) {
            xex.write("XEX2".getBytes());
        } catch (IOException error) {
            throw new AssertionError(error);
        }
        return game;
    }

    /** The game screen started as Android starts it, once the runtime stand-in has booted. */
    static RuntimeActivity startGame() {
        gameFolder(context());
        RuntimeActivity activity = Robolectric.buildActivity(RuntimeActivity.class).setup().get();
        awaitBoot();
        idle();
        return activity;
    }

    /** Waits up to about 10 s for the runtime stand-in's boot; counted in rounds, since this
     *  package's clock is Robolectric's and stands still. */
    static void awaitBoot() {
        for (int round = 0; round < 2000 && NativeRuntime.bootProgress() < 2; round++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException stop) {
                break;
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Thrown in place of ending the process. */
    static final class ExitStopped extends SecurityException {
    }

    /** Runs code that ends the process with Runtime.exit; true when it tried to. */
    static boolean noExit(Runnable code) {
        SecurityManager before = System.getSecurityManager();
        SecurityManager manager = new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitStopped();
            }

            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }
        };
        // Called once before it is installed: the first call of an instrumented method binds it
        // through Robolectric, which reads a property, which would call it again without end.
        manager.checkPermission(new RuntimePermission("setSecurityManager"));
        System.setSecurityManager(manager);
        try {
            code.run();
            return false;
        } catch (ExitStopped stopped) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }
}
