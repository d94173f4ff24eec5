/*
 * Checks the companion panel that RuntimeActivity shows as a Presentation on a second display.
 * Before each test a 960 by 540 presentation display is added; each test then starts the game,
 * calls applyCompanionSetting with a show flag and a hide-on-pause flag, and treats the newest
 * dialog as the panel. Drawing tests render the panel's content view into a bitmap of the
 * display's size and compare sampled pixels with the colour constants of CompanionScreen. Native
 * graphics mode is set so drawing yields real pixels. After each test the game is finished and
 * paused, and the panel must be down.
 */
package com.zenteto.android;

import static com.zenteto.android.CompanionScreen.BACKGROUND;
import static com.zenteto.android.CompanionScreen.EFFECT;
import static com.zenteto.android.CompanionScreen.HP;
import static com.zenteto.android.CompanionScreen.SOULS;
import static com.zenteto.android.CompanionScreen.STAMINA;
import static com.zenteto.android.CompanionScreen.TROUGH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Instrumentation;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanionScreenTest {
    /**
     * Id of the added display; the display tests remove it and add a new one, which replaces this
     * id.
     */
    private int second;
    /**
     * Each test assigns this before leaveTheGame finishes and pauses it.
     */
    private RuntimeActivity game;

    /** A 960 x 540 external display flagged for presentations, like an attached screen. */
    @Before public void addSecondDisplay() {
        // At mdpi one dp is one pixel, so the display is 960 by 540 pixels, the size frame draws
        // into.
        second = ShadowDisplayManager.addDisplay("w960dp-h540dp-mdpi", Display.TYPE_EXTERNAL);
        Display display = Harness.context().getSystemService(DisplayManager.class).getDisplay(second);
        ((ShadowDisplay) Shadow.extract(display)).setFlags(Display.FLAG_PRESENTATION);
    }

    /** Leaving the game takes its panel and display listener down, so no test sees another's. */
    @After public void leaveTheGame() {
        game.finish();
        // finish alone does not run the lifecycle here, so onPause is called directly to trigger
        // the teardown.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
        assertFalse(panel().isShowing());
    }

    @Test public void settingShowsThePanelOnTheSecondDisplay() {
        game = Harness.startGame();
        // The first flag shows the panel; the second, as the pause test shows, decides whether
        // pausing hides it.
        game.applyCompanionSetting(true, false);
        Harness.idle();
        Presentation shown = panel();
        assertTrue(shown.isShowing());
        assertEquals(second, shown.getDisplay().getDisplayId());

        game.applyCompanionSetting(false, false);
        Harness.idle();
        assertFalse(shown.isShowing());
    }

    /**
     * HP 300 of 600 fills half the bar, so x 100 is HP and x 450 trough; stamina 25 of 100 fills a
     * quarter, so x 300 is already trough.
     */
    @Test public void stateDrawsBarsSoulsEffectsAndTarget() throws Exception {
        NativeRuntime.companionState = "loaded=1;hp=300/600;stamina=25/100;souls=12345;"
                + "effects=poison:60,unknown:20;target=Knight:450/900;last_hit=123;taken=45;chain=3;"
                + "icons=1a2b3c,4d5e6f";
        game = Harness.startGame();
        game.applyCompanionSetting(true, false);
        Bitmap frame = frame();
        // The frame is also saved as a PNG under target for looking at by eye.
        new File("target").mkdirs();
        try (FileOutputStream png = new FileOutputStream("target/companion-panel.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // HP half full, stamina a quarter.
        assertEquals(HP, frame.getPixel(100, 46));
        assertEquals(TROUGH, frame.getPixel(450, 46));
        assertEquals(STAMINA, frame.getPixel(100, 76));
        assertEquals(TROUGH, frame.getPixel(300, 76));
        assertEquals(SOULS, frame.getPixel(908, 52));
        // Poison built up to 60 %, an unknown effect to 20 %: meters 200 wide from x 300.
        assertEquals(EFFECT, frame.getPixel(410, 126));
        assertEquals(TROUGH, frame.getPixel(430, 126));
        assertEquals(EFFECT, frame.getPixel(330, 166));
        assertEquals(TROUGH, frame.getPixel(350, 166));
        // The target at half its HP.
        assertEquals(HP, frame.getPixel(700, 150));
        assertEquals(TROUGH, frame.getPixel(800, 150));
        // The stand-in has no icons: empty slots.
        assertEquals(TROUGH, frame.getPixel(116, 468));
    }

    @Test public void nothingLoadedDrawsTheIdlePanel() throws Exception {
        game = Harness.startGame();
        game.applyCompanionSetting(true, false);
        Bitmap frame = frame();
        assertEquals(BACKGROUND, frame.getPixel(100, 46));
        // Rows 250 to 290 must hold the idle text, while rows 30 to 90, where the bars sit, stay
        // background.
        assertTrue("idle text", drawnIn(frame, 250, 290));
        assertFalse("no bars", drawnIn(frame, 30, 90));
    }

    /** Art built from the game files: the idle text in its font, each glyph down by its offset. */
    @Test public void builtFontSetsGlyphsDownByTheirOffset() throws Exception {
        Context context = Harness.context();
        Harness.gameFolder(context);
        File art = CompanionAssets.dir(context);
        // Every glyph a 12-unit box, 24 units below the line's top, on a white page.
        JSONObject glyphs = new JSONObject();
        for (char c : "Waiting for the game to load".toCharArray()) {
            // Keys are the decimal character codes, each mapped to the same eight-number glyph
            // entry.
            glyphs.put(String.valueOf((int) c), new JSONArray(new int[] {0, 0, 0, 12, 12, 0, 24, 12}));
        }
        // An empty pieces object in hud.json, so only the font differs from the default art.
        write(new File(art, "hud.json"), "{\"pieces\": {}}");
        write(new File(art, "font.json"), new JSONObject().put("glyphs", glyphs).toString());
        Bitmap page = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        new File(art, "font").mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(art, "font/page0.png"))) {
            page.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // The private static stamp method is invoked by reflection and its string saved as
        // stamp.txt beside the art written above.
        Method stamp = CompanionAssets.class.getDeclaredMethod("stamp", Context.class);
        stamp.setAccessible(true);
        write(new File(art, "stamp.txt"), (String) stamp.invoke(null, context));

        game = Harness.startGame();
        game.applyCompanionSetting(true, false);
        Bitmap frame = frame();
        // The idle text's top is at 250, its font drawn at 32 px to 24 units: glyphs from 282.
        assertFalse(drawnIn(frame, 240, 282));
        assertTrue(drawnIn(frame, 282, 300));
    }

    private static void write(File file, String text) throws IOException {
        TestSupport.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * With hiding off a pause leaves the panel up; with it on the pause dismisses it and the
     * resume shows it again.
     */
    @Test public void hideSettingDecidesWhetherPauseTakesThePanelDown() {
        game = Harness.startGame();
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        game.applyCompanionSetting(true, false);
        host.callActivityOnPause(game);
        assertTrue(panel().isShowing());
        host.callActivityOnResume(game);

        game.applyCompanionSetting(true, true);
        host.callActivityOnPause(game);
        assertFalse(panel().isShowing());
        host.callActivityOnResume(game);
        assertTrue(panel().isShowing());
    }

    @Test public void panelFollowsTheDisplay() {
        game = Harness.startGame();
        game.applyCompanionSetting(true, false);
        Harness.idle();
        Presentation first = panel();
        ShadowDisplayManager.removeDisplay(second);
        Harness.idle();
        // Removing the display must dismiss the panel that was on it.
        assertFalse(first.isShowing());

        addSecondDisplay();
        Harness.idle();
        // Adding a display again must make a new Presentation, not reuse the dismissed one.
        assertNotSame(first, panel());
        assertTrue(panel().isShowing());
    }

    private static Presentation panel() {
        // Whatever dialog was shown last is taken to be the panel, so the tests must show no other
        // dialog.
        return (Presentation) ShadowDialog.getLatestDialog();
    }

    /** The panel as its view shows it, once the drawing thread's first frame has landed. */
    private static Bitmap frame() throws InterruptedException {
        // The panel's first content child is the view the drawing thread paints.
        View view = ((ViewGroup) panel().findViewById(android.R.id.content)).getChildAt(0);
        Bitmap out = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        // Up to 200 tries with 20 ms sleeps, about four seconds, for the first frame to arrive.
        for (int i = 0; i < 200; i++) {
            Harness.idle();
            // The view is laid out at display size before each draw so it has bounds to paint
            // into.
            view.layout(0, 0, 960, 540);
            view.draw(new Canvas(out));
            // A black pixel at (2, 2) means no frame has landed yet; any other colour counts as
            // drawn.
            if (out.getPixel(2, 2) != Color.BLACK) return out;
            Thread.sleep(20);
        }
        // fail throws, so the null return is never reached.
        fail("no frame drawn");
        return null;
    }

    private static boolean drawnIn(Bitmap frame, int top, int bottom) {
        // Rows from top up to but not including bottom, across the full width; the first
        // non-background pixel returns true.
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if (frame.getPixel(x, y) != BACKGROUND) return true;
            }
        }
        return false;
    }
}
