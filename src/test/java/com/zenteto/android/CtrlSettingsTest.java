/*
 * Robolectric tests that drive the in-game settings dialog over a started game. Each test opens
 * the dialog, taps rows found by their label text, and checks where each choice lands: launch
 * arguments, render preferences, NativeRuntime options or environment, toasts, and the page or
 * dialog opened next. The game is started fresh before every test, and open() must run before
 * view(), tap() or noteShown(), since they search the dialog it stores. Applying closes the
 * dialog, and the tests expect a restart prompt only after choices that take effect at the next
 * start.
 */
package com.zenteto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CtrlSettingsTest {
    /**
     * Set fresh for every test by startGame(); prefs are the preferences
     * RuntimeActivity.renderPrefs reads for this activity.
     */
    private RuntimeActivity activity;
    private SharedPreferences prefs;
    /**
     * Replaced on each open(), so the helpers always act on the newest settings dialog.
     */
    private AlertDialog dialog;

    @Before
    public void startGame() {
        // Harness.startGame writes a game folder, builds the activity and waits for the runtime
        // boot before returning.
        activity = Harness.startGame();
        prefs = RuntimeActivity.renderPrefs(activity);
    }

    /**
     * The game window's TouchControlsView, which the settings dialog is built against.
     */
    private TouchControlsView controls() {
        return TestSupport.find(activity.getWindow().getDecorView(), TouchControlsView.class,
                null);
    }

    private void open() {
        new CtrlSettings(activity, controls()).show();
        // Running the main looper first lets the dialog show and its posted work finish before it
        // is looked up.
        Harness.idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    private View view(String text) {
        // Searches only the dialog's window, not the game screen behind it.
        View found = TestSupport.find(dialog.getWindow().getDecorView(), TextView.class, text);
        // The label is the assertion message, so a failed lookup names the row it could not find.
        assertNotNull(text, found);
        return found;
    }

    private View view(int label, Object... args) {
        // Formats the label with its arguments, as the dialog does, e.g. touch_cheat_add_souls
        // with CtrlSettings.SOULS.
        return view(activity.getString(label, args));
    }

    private void tap(int label, Object... args) {
        view(label, args).performClick();
        // Idling after the click lets the handler's posted work finish before the caller asserts
        // on its effects.
        Harness.idle();
    }

    private boolean noteShown() {
        // The note is expected only while some choice waits for the next start.
        return view(R.string.touch_next_start_note).getVisibility() == View.VISIBLE;
    }

    /** Closes the settings with Apply; the title of the dialog shown last after that. */
    private String applyAndLatestTitle() {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertFalse(dialog.isShowing());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // When Apply opened no new dialog, the latest one is still the closed settings dialog, so
        // null means nothing followed; otherwise the follow-up dialog's title is returned, e.g.
        // restart_title.
        return latest == dialog ? null : shadowOf(latest).getTitle().toString();
    }

    @Test
    public void launchTimeChoicesReachTheNextStartAndOfferARestart() {
        open();
        // Nothing is changed yet, so the restart note starts hidden.
        assertFalse(noteShown());
        tap(R.string.touch_resolution_540);
        tap(R.string.touch_fsr);
        // Languages are matched by their displayed name, not a string resource, so the row is
        // clicked directly.
        view(RuntimeActivity.LANGUAGE_NAMES[3]).performClick();
        tap(R.string.touch_depth_of_field);
        tap(R.string.touch_prime_core);
        tap(R.string.touch_advanced);
        tap(R.string.touch_compat_shortcuts);
        tap(R.string.touch_compat_tu_gmem);
        tap(R.string.touch_debug_log);
        assertTrue(noteShown());
        // The default display is narrower than 16:9: no wide mode to offer.
        assertFalse(view(R.string.touch_wide_na).isEnabled());

        // These choices only reach the next start's argument list, not the running game.
        List<String> args = Arrays.asList(activity.getArguments());
        assertTrue(args.contains("--ds2_render_height=540"));
        assertTrue(args.contains("--present_effect=fsr"));
        assertTrue(args.contains("--user_language=" + RuntimeActivity.LANGUAGE_IDS[3]));
        // The compat shortcuts toggle shows up as the first of the TRANSFER_SHORTCUTS_OFF
        // arguments.
        assertTrue(args.contains(RuntimeActivity.TRANSFER_SHORTCUTS_OFF[0]));
        // The Turnip debug choice is kept in the preferences and read back through
        // turnipDebugFlags.
        assertEquals("gmem", RuntimeActivity.turnipDebugFlags(prefs));
        assertEquals("1", NativeRuntime.env("DS2_DEPTH_OF_FIELD"));
        assertEquals("0", NativeRuntime.env("DS2_PRIME_ASSIST"));
        assertEquals("1", NativeRuntime.env("DS2_DIAG"));

        // Applying launch-time choices is followed by the restart dialog.
        assertEquals(activity.getString(R.string.restart_title), applyAndLatestTitle());
    }

    @Test
    public void liveChoicesApplyAtOnceWithoutARestart() {
        // Starting at 30 makes the tap on 60 a real change.
        prefs.edit().putString("fps", "30").commit();
        open();
        tap(R.string.touch_fps_60);
        // A live choice reaches the runtime at once and is also stored for later starts.
        assertEquals("60", NativeRuntime.option("fps"));
        assertEquals("60", prefs.getString("fps", null));

        tap(R.string.touch_perf_overlay);
        assertEquals(View.VISIBLE, TestSupport.find(activity.getWindow().getDecorView(),
                PerfOverlayView.class, null).getVisibility());
        tap(R.string.touch_cheat_hp);
        tap(R.string.touch_cheat_wear);
        // Cheats are joined in tap order with a trailing comma: hp then wear gives "hp,wear,".
        assertEquals("hp,wear,", NativeRuntime.option("cheats"));
        tap(R.string.touch_cheat_add_souls, CtrlSettings.SOULS);
        assertEquals(CtrlSettings.SOULS, NativeRuntime.option("add_souls"));
        assertEquals(activity.getString(R.string.touch_cheat_souls_added, CtrlSettings.SOULS),
                ShadowToast.getTextOfLatestToast());
        tap(R.string.touch_companion_hide);
        assertTrue(prefs.getBoolean("companion_hide", false));

        tap(R.string.touch_look_drag);
        assertEquals("0", NativeRuntime.option("look_drag"));
        tap(R.string.touch_ctrl_always);
        assertEquals("always", prefs.getString("ctrl_mode", null));
        // The label carries the current value, 100% before any change, and the seek bar is the
        // next child of the same parent.
        View speed = view(activity.getString(R.string.touch_look_speed) + ": 100%");
        ViewGroup parent = (ViewGroup) speed.getParent();
        ((SeekBar) parent.getChildAt(parent.indexOfChild(speed) + 1)).setProgress(150);
        assertEquals(150, prefs.getInt("look_speed", 0));
        assertEquals("150", NativeRuntime.option("look_speed"));

        tap(R.string.touch_frame_capture);
        assertEquals("1", NativeRuntime.option("frame_capture"));
        assertEquals(activity.getString(R.string.frame_capture_started),
                ShadowToast.getTextOfLatestToast());

        // No live choice asks for a restart, so the note stays hidden and Apply opens no further
        // dialog.
        assertFalse(noteShown());
        assertEquals(null, applyAndLatestTitle());
    }

    @Test
    public void fortyFpsAppliesAtOnceAndOffersARestartForThePanel() {
        // The panel preference is off, so choosing 40 fps cannot be served by the panel already in
        // use.
        prefs.edit().putString("fps", "60").putBoolean("panel120", false).commit();
        open();
        tap(R.string.touch_fps_40);
        assertEquals("40", NativeRuntime.option("fps"));
        assertEquals("40", prefs.getString("fps", null));
        // 40 fps asks for the 120 Hz panel, which is chosen at the start.
        assertTrue(noteShown());
        assertEquals(activity.getString(R.string.restart_title), applyAndLatestTitle());
    }

    @Test
    public void useRecommendedStoresTheDeviceProfile() {
        // Both values are stored before the dialog opens, so the tap on Use recommended is what
        // writes the profile's values.
        prefs.edit().putString("render_height", "1440").putString("fps", "40").commit();
        DeviceProfile.Profile profile = DeviceProfile.current();
        open();
        // The recommended row must show the profile's GPU, render height and frame rate.
        view(R.string.touch_recommended, profile.gpu, profile.renderHeight, profile.fps);
        tap(R.string.touch_use_recommended);
        assertEquals(profile.renderHeight, prefs.getString("render_height", null));
        assertEquals(profile.fps, prefs.getString("fps", null));
        assertEquals(profile.fps, NativeRuntime.option("fps"));
        assertEquals(activity.getString(R.string.touch_recommended_set),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * 900 by 400 dp is 2.25:1, wider than 16:9 (about 1.78:1), so the wide row is offered here.
     */
    @Test
    @Config(qualifiers = "w900dp-h400dp")
    public void wideScreenOnAWideDisplayWidensTheNextStart() {
        open();
        tap(R.string.touch_wide);
        // Only the argument's prefix is checked, since the width follows the display.
        assertTrue(Arrays.stream(activity.getArguments())
                .anyMatch(arg -> arg.startsWith("--ds2_render_width=")));
    }

    @Test
    public void gpuDriverLineNamesTheSelectedDriver() throws Exception {
        // A driver folder with meta.json naming "Turnip 25" and a one-byte library file, read and
        // selected before the dialog opens.
        File dir = new File(GpuDriverStore.root(activity), "turnip");
        dir.mkdirs();
        Files.write(new File(dir, "meta.json").toPath(),
                "{\"name\":\"Turnip 25\",\"libraryName\":\"vulkan.so\"}".getBytes());
        Files.write(new File(dir, "vulkan.so").toPath(), new byte[] {0x7f});
        GpuDriverStore.select(activity, GpuDriverStore.read(dir));
        open();
        // The GPU driver row shows the selected driver's name.
        view(R.string.touch_gpu_driver, "Turnip 25");
        // Not an Adreno 8xx here, so Turnip's automatic mode needs no system memory.
        view(R.string.touch_compat_tu_auto);
    }

    /** Taps label in a fresh dialog; the settings close first. */
    private void openAndTap(int label, Object... args) {
        // Every button checked below closes the settings dialog before opening what it names.
        open();
        tap(label, args);
        assertFalse(dialog.isShowing());
    }

    private void assertStarted(Class<?> page) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(page.getName(), next.getComponent().getClassName());
        // Pages opened from the settings carry from_game=true.
        assertTrue(next.getBooleanExtra("from_game", false));
    }

    private void assertLatestTitle(int title) {
        assertEquals(activity.getString(title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void buttonsOpenWhatTheyName() {
        openAndTap(R.string.touch_game_folder);
        assertStarted(GameFolderActivity.class);
        // No driver is selected in this test, so the row names the system driver.
        openAndTap(R.string.touch_gpu_driver,
                activity.getString(R.string.touch_gpu_driver_system));
        assertStarted(GpuDriverActivity.class);
        openAndTap(R.string.touch_save_logs);
        // Saving logs asks for a document to create instead of opening one of the app's pages.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT,
                shadowOf(activity).getNextStartedActivity().getAction());

        openAndTap(R.string.touch_save_backups);
        assertLatestTitle(R.string.backup_title);
        openAndTap(R.string.exit_game);
        assertLatestTitle(R.string.exit_title);
        openAndTap(R.string.touch_pad_remap);
        assertLatestTitle(R.string.pad_remap_title);
        openAndTap(R.string.touch_report_problem);
        assertLatestTitle(R.string.report_title);
        // Only the closing of the settings dialog is checked for the layout editor.
        openAndTap(R.string.touch_edit_layout);
    }
}
