/*
 * Robolectric tests that drive the game's on-screen touch pad. Each test starts the game through
 * Harness and finds the TouchControlsView in the activity window. It then sends the view synthetic
 * MotionEvents at points worked out from the layout rules, and checks the result in
 * NativeRuntime.touchInput, the render preferences, or the latest dialog or toast. Preferences
 * written before start() are in place when the game starts. Preferences written later reach the
 * view only through settingsChanged.
 */
package com.zenteto.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsTest {
    private static final int A_BIT = 1; // PadRemap.IDS[0]
    /**
     * Seven zeros: touchInput while nothing is held. Entry 6 carries button bits, and entries 0 to
     * 2 carry stick amounts from 0 to 255.
     */
    private static final int[] RELEASED = new int[7];

    private RuntimeActivity activity;
    private TouchControlsView view;

    /**
     * With a null text, find returns the first TouchControlsView anywhere under the decor view.
     */
    private void start() {
        activity = Harness.startGame();
        view = TestSupport.find(activity.getWindow().getDecorView(), TouchControlsView.class, null);
    }

    private static void setPref(String key, Object value) {
        // commit writes at once, so the value is stored before start() or settingsChanged reads
        // it. Any value that is neither a String nor a Boolean must be an Integer, or the cast
        // throws.
        android.content.SharedPreferences.Editor edit =
                RuntimeActivity.renderPrefs(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof String) edit.putString(key, (String) value);
        else if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else edit.putInt(key, (Integer) value);
        edit.commit();
    }

    // The view's layout rules: a unit is a tenth of the short side (size 100 %); the stick sits at
    // (0.16, 0.60) of the view with a radius of 1.7 units, A 1.25 units below (0.84, 0.62), and
    // the CTRL tab is flush with the top edge in the middle.
    private float unit() {
        // For a 1000 by 2000 view the unit is 100, which puts A at (840, 1240 + 125 = 1365).
        return Math.min(view.getWidth(), view.getHeight()) / 10f;
    }

    private float[] a() {
        return new float[] {0.84f * view.getWidth(), 0.62f * view.getHeight() + 1.25f * unit()};
    }

    private float[] stick() {
        return new float[] {0.16f * view.getWidth(), 0.60f * view.getHeight()};
    }

    private float[] tab() {
        // Four pixels down from the middle of the top edge lands inside a tab that sits flush with
        // that edge.
        return new float[] {view.getWidth() / 2f, 4};
    }

    /** One pointer's event (pointer id 0). */
    private boolean touch(int action, float[] at) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
        // The return value says whether the view took the event. False means the touch is left to
        // the views below.
        boolean taken = view.dispatchTouchEvent(event);
        event.recycle();
        return taken;
    }

    private void tap(float[] at) {
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
        // Idling lets the looper run work the tap queued, such as showing the settings dialog.
        Harness.idle();
    }

    /** An event of two pointers (ids 0 and 1); {@code action} concerns pointer index 1. */
    private void touch2(int action, float[] first, float[] second) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] at = {first, second};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        // Pointer down and up carry the index of the changing pointer (1) in the action's index
        // bits. MOVE carries no index.
        int masked = action == MotionEvent.ACTION_MOVE ? action
                : action | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // After the coordinates come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), masked, 2,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void advance(long seconds) {
        // Moves Robolectric's clock forward and runs every main-looper task that falls due, such
        // as a timer set at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static boolean settingsShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void pressingASendsItsBitAndReleasingClearsIt() {
        start();
        assertTrue(touch(MotionEvent.ACTION_DOWN, a()));
        assertEquals(A_BIT, NativeRuntime.touchInput()[6]);
        touch(MotionEvent.ACTION_UP, a());
        assertArrayEquals(RELEASED, NativeRuntime.touchInput());
    }

    @Test
    public void aTouchOnNoControlGoesToTheGame() {
        start();
        assertFalse(touch(MotionEvent.ACTION_DOWN, new float[] {view.getWidth() / 2f, view.getHeight() / 2f}));
        assertArrayEquals(RELEASED, NativeRuntime.touchInput());
    }

    @Test
    public void draggingTheStickSendsItsDirection() {
        start();
        float[] s = stick();
        touch(MotionEvent.ACTION_DOWN, s);
        assertArrayEquals(RELEASED, NativeRuntime.touchInput());
        // Three units right is past the 1.7-unit radius, so the right entry is clamped to the full
        // 255.
        touch(MotionEvent.ACTION_MOVE, new float[] {s[0] + 3 * unit(), s[1]});
        assertArrayEquals(new int[] {0, 0, 255, 0, 0, 0, 0}, NativeRuntime.touchInput());
        // 0.6 of the radius up and to the left: 0.6 of 255 in each.
        touch(MotionEvent.ACTION_MOVE, new float[] {s[0] - 1.02f * unit(), s[1] - 1.02f * unit()});
        // With the 1.7-unit radius, 1.02 units is 0.6 of it, and 0.6 × 255 = 153.
        assertArrayEquals(new int[] {153, 153, 0, 0, 0, 0, 0}, NativeRuntime.touchInput());
    }

    @Test
    public void eachPointerKeepsItsControl() {
        start();
        float[] s = stick();
        // Three units left is past the radius, so it gives the full 255 in the left entry.
        float[] left = {s[0] - 3 * unit(), s[1]};
        touch(MotionEvent.ACTION_DOWN, s);
        touch2(MotionEvent.ACTION_POINTER_DOWN, s, a());
        touch2(MotionEvent.ACTION_MOVE, left, a());
        assertArrayEquals(new int[] {255, 0, 0, 0, 0, 0, A_BIT}, NativeRuntime.touchInput());
        touch2(MotionEvent.ACTION_POINTER_UP, left, a());
        // Lifting pointer 1 releases only A. The stick stays with pointer 0, which has not lifted.
        assertArrayEquals(new int[] {255, 0, 0, 0, 0, 0, 0}, NativeRuntime.touchInput());
    }

    @Test
    public void aSecondPointerOnNoControlGoesToTheViewBelow() {
        start();
        java.util.List<Integer> seen = new java.util.ArrayList<>();
        View game = new View(activity);
        game.setOnTouchListener((v, event) -> seen.add(event.getActionMasked()));
        ((ViewGroup) view.getParent()).addView(game, 0, new ViewGroup.LayoutParams(-1, -1));
        Harness.idle();
        float[] free = {view.getWidth() / 2f, view.getHeight() / 2f};
        touch(MotionEvent.ACTION_DOWN, a());
        touch2(MotionEvent.ACTION_POINTER_DOWN, a(), free);
        touch2(MotionEvent.ACTION_MOVE, a(), free);
        touch2(MotionEvent.ACTION_POINTER_UP, a(), free);
        // The view below sees pointer 1 as a gesture of its own: a down, a move and an up.
        assertEquals(java.util.Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP), seen);
        // A is still held by pointer 0 throughout.
        assertEquals(A_BIT, NativeRuntime.touchInput()[6]);
    }

    @Test
    public void aTapOnTheCtrlTabOpensTheSettings() {
        start();
        tap(tab());
        assertTrue(settingsShown());
    }

    @Test
    public void removedTabLeavesAfter30sAndBackOpensTheSettings() {
        setPref("ctrl_mode", "removed");
        start();
        assertFalse(view.ctrlGone());
        // In the "removed" mode the tab is present at start and leaves once 30 seconds have run on
        // the clock.
        advance(30);
        assertTrue(view.ctrlGone());
        assertFalse(touch(MotionEvent.ACTION_DOWN, tab()));
        // Once the tab is gone, the Back key (down, then up) is the way left to open the settings.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Harness.idle();
        assertTrue(settingsShown());
    }

    @Test
    public void buttonModeShowsTheTabOnlyAfterAReveal() {
        setPref("ctrl_mode", "button");
        start();
        // In "button" mode every control starts hidden, so a tap on the tab's spot opens nothing
        // until revealCtrl.
        assertTrue(view.hidesAllControls());
        tap(tab());
        assertNull(ShadowDialog.getLatestDialog());
        view.revealCtrl();
        tap(tab());
        assertTrue(settingsShown());
    }

    @Test
    public void aConnectedControllerHidesThePad() {
        start();
        NativeRuntime.controllerConnected = true;
        // The flag is set straight on NativeRuntime. Advancing a second lets the view see it and
        // show the hint toast.
        advance(1);
        assertEquals(activity.getString(R.string.touch_controller_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(touch(MotionEvent.ACTION_DOWN, a()));
        assertArrayEquals(RELEASED, NativeRuntime.touchInput());
        // The CTRL tab stays.
        tap(tab());
        assertTrue(settingsShown());
    }

    @Test
    public void focusLossReleasesEverything() {
        start();
        touch(MotionEvent.ACTION_DOWN, a());
        // Losing window focus drops every held control. The later move of the same pointer does
        // not press A again.
        activity.onWindowFocusChanged(false);
        assertArrayEquals(RELEASED, NativeRuntime.touchInput());
        touch(MotionEvent.ACTION_MOVE, a());
        assertArrayEquals(RELEASED, NativeRuntime.touchInput());
    }

    @Test
    public void settingsChangedAppliesTheTouchSettings() {
        start();
        setPref("touch_show", false);
        setPref("look_drag", false);
        setPref("look_speed", 150);
        // settingsChanged rereads the preferences: the look options reach the native side as
        // strings, and touch_show false hides the pad.
        view.settingsChanged();
        assertEquals("0", NativeRuntime.option("look_drag"));
        assertEquals("150", NativeRuntime.option("look_speed"));
        assertFalse(touch(MotionEvent.ACTION_DOWN, a()));
    }

    @Test
    public void anEditedLayoutIsKept() {
        start();
        float[] to = {view.getWidth() / 2f, 0.25f * view.getHeight()};
        // In edit mode, dragging A moves it to "to" rather than pressing it.
        view.editLayout();
        touch(MotionEvent.ACTION_DOWN, a());
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
        // Editing sends nothing to the game.
        assertArrayEquals(RELEASED, NativeRuntime.touchInput());
        tap(new float[] {view.getWidth() / 2f, view.getHeight() / 2f}); // "Done"
        String layout = RuntimeActivity.renderPrefs(activity).getString("touch_layout", "");
        // Positions are stored as fractions of the view with four decimals, here x 0.5 and y 0.25.
        assertTrue(layout, layout.contains(";a:0.5000,0.2500"));
        // A now answers at its new place.
        assertTrue(touch(MotionEvent.ACTION_DOWN, to));
        assertEquals(A_BIT, NativeRuntime.touchInput()[6]);
    }

    @Test
    public void theTabCanBeDraggedToAnotherEdge() {
        start();
        float[] leftEdge = {0, view.getHeight() / 2f};
        // A drag that starts on the tab and ends at the left edge moves the tab rather than
        // tapping it.
        touch(MotionEvent.ACTION_DOWN, tab());
        touch(MotionEvent.ACTION_MOVE, leftEdge);
        touch(MotionEvent.ACTION_UP, leftEdge);
        Harness.idle();
        // A drag is not a tap, so no settings dialog opens.
        assertFalse(settingsShown());
        // The tab's position is the first entry of the layout string: x 0 and y 0.5.
        assertTrue(RuntimeActivity.renderPrefs(activity).getString("touch_layout", "").startsWith("ctrl:0.0000,0.5000"));
        // The tab now lies flush with the left edge at mid-height.
        tap(new float[] {4, view.getHeight() / 2f});
        assertTrue(settingsShown());
    }
}
