/*
 * Drives the app the way a launcher would, from the launch intent through the game folder page to
 * the running game. The test puts the game folder and a one-byte DLC package file in place, then
 * brings the page back to the front so it re-checks the folder and enables Start game. The click's
 * intent is then used to build RuntimeActivity by hand, and the test waits for boot before
 * checking the native arguments and environment the runtime received.
 */
package com.zenteto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zenteto.android.TestSupport.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsTheFolderPageAndStartsTheGame() throws Exception {
        Intent launch = Harness.context().getPackageManager()
                .getLaunchIntentForPackage(Harness.context().getPackageName());
        // The launcher entry must resolve to the folder page, not the game itself.
        assertEquals(GameFolderActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<GameFolderActivity> controller =
                Robolectric.buildActivity(GameFolderActivity.class, launch).setup();
        Activity page = controller.get();
        View root = page.getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, "Game folder"));
        // With no game files yet, Start game is shown but disabled.
        assertFalse(find(root, TextView.class, "Start game").isEnabled());

        // The game's files and the DLC package put in place, the page comes back to the front.
        File game = Harness.gameFolder(page);
        File dlc = GameStorage.dlcDir(page);
        dlc.mkdirs();
        Files.write(new File(dlc, "package").toPath(), new byte[] {1});
        // The pause and resume cycle is what lets the page see the new files; the test expects the
        // button enabled only after it.
        controller.pause().resume();
        View start = find(root, TextView.class, "Start game");
        assertTrue(start.isEnabled());
        start.performClick();
        // Robolectric records the started intent instead of launching it, so the game activity is
        // built from that intent on the next step.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(RuntimeActivity.class.getName(), next.getComponent().getClassName());

        RuntimeActivity game1 = Robolectric.buildActivity(RuntimeActivity.class, next).setup().get();
        View overlay = find(game1.getWindow().getDecorView(), TextView.class, "Loading…");
        assertNotNull(overlay);
        // Arguments and environment are only read after the runtime has booted.
        Harness.awaitBoot();
        assertTrue(NativeRuntime.arguments().contains("--game_data_root=" + game.getAbsolutePath()));
        // DS2_DLC_DIRS is split on semicolons, and the DLC folder must be its second entry, at
        // index 1.
        assertEquals(dlc.getAbsolutePath(), NativeRuntime.env("DS2_DLC_DIRS").split(";")[1]);
        // Advancing the main looper clock by one second runs the delayed work that removes the
        // loading overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(find(game1.getWindow().getDecorView(), TextView.class, "Loading…"));
    }
}
