/*
 * Robolectric tests for the boot overlay and the performance overlay in RuntimeActivity. Timed
 * behaviour is reached by moving the paused main looper's clock with idleFor instead of waiting,
 * while frame timing is recorded in real time and needs a real sleep before drawing.
 */
package com.zenteto.android;

import static com.zenteto.android.TestSupport.find;
import static com.zenteto.android.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The boot overlay and the perf overlay over the runtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    /**
     * Runs every main-thread task due within the given span of looper time, so delayed hints
     * appear at once.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Three activities in turn: one with no game folder, one told it is a first start, and one
     * started through Harness.
     */
    @Test
    public void bootOverlayHintsWhileTheStartTakesAndLeavesOnceBooted() {
        // Without default.xex the runtime asks for the game folder page and does not boot.
        RuntimeActivity waiting = Robolectric.buildActivity(RuntimeActivity.class).setup().get();
        View root = waiting.getWindow().getDecorView();
        // The folder page is started asynchronously, so the test waits for it before taking it.
        TestSupport.await(() -> shadowOf(waiting).peekNextStartedActivity() != null, false);
        Intent page = shadowOf(waiting).getNextStartedActivity();
        assertEquals(GameFolderActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getBooleanExtra(GameFolderActivity.EXTRA_FROM_GAME, false));
        // After nine seconds of looper time the overlay must show its slow-start hint.
        idleFor(9_000);
        assertTrue(texts(find(root, BootOverlay.class, null)).contains("takes longer."));

        RuntimeActivity first = Robolectric.buildActivity(RuntimeActivity.class).setup().get();
        BootOverlay overlay = find(first.getWindow().getDecorView(), BootOverlay.class, null);
        // What getArguments does when the shader seed was just installed.
        overlay.setFirstStart();
        // 300 ms is enough looper time for the first-start text to replace the plain loading line.
        idleFor(300);
        assertTrue(texts(overlay).startsWith("Loading…\nFirst start after installing or updating"));

        RuntimeActivity game = Harness.startGame();
        assertNotNull(find(game.getWindow().getDecorView(), BootOverlay.class, null));
        // Once the game has booted, the overlay is removed from the window within a second.
        idleFor(1_000);
        assertNull(find(game.getWindow().getDecorView(), BootOverlay.class, null));
    }

    @Test
    public void perfOverlayDrawsTheRuntimesFrameIntervals() throws InterruptedException {
        RuntimeActivity.renderPrefs(Harness.context()).edit().putString("fps", "30").commit();
        RuntimeActivity game = Harness.startGame();
        // Stores the new rate in the preferences and sends it to the runtime, overriding the 30
        // written before the start.
        game.applyFrameRate("60", false);
        assertEquals("60", NativeRuntime.option("fps"));
        assertEquals("60", RuntimeActivity.renderPrefs(game).getString("fps", null));
        // The runtime records frames in real time; a few are enough to draw.
        Thread.sleep(200);

        PerfOverlayView perf = find(game.getWindow().getDecorView(), PerfOverlayView.class, null);
        // Hidden until setPerfOverlay turns it on.
        assertEquals(View.GONE, perf.getVisibility());
        game.setPerfOverlay(true);
        assertEquals(View.VISIBLE, perf.getVisibility());
        idleFor(100);
        Bitmap drawn = Bitmap.createBitmap(perf.getWidth(), perf.getHeight(), Bitmap.Config.ARGB_8888);
        perf.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        // Any pixel other than fully transparent black shows that frame intervals were drawn.
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel != 0));
    }
}
