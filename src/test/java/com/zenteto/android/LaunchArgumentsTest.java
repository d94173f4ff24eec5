/*
 * Robolectric tests that write render settings into the preferences from
 * RuntimeActivity.renderPrefs, start the game through Harness.startGame, then read back what
 * NativeRuntime recorded: the ordered command-line arguments, the environment variables and the
 * live options. The prefs field is taken from the application context, so each test edits the same
 * store the activity reads when it starts. Settings must be committed before the start, because
 * the arguments are built during it. Some tests also shape the device first with a screen
 * qualifier, a GPU driver installed through GpuDriverStore, or extra display modes, since the
 * arguments depend on those too.
 */
package com.zenteto.android;

import static com.zenteto.android.TestSupport.click;
import static com.zenteto.android.TestSupport.dialog;
import static com.zenteto.android.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

/** What a started game hands the runtime: launch arguments and environment from the settings. */
@RunWith(RobolectricTestRunner.class)
public class LaunchArgumentsTest {
    /**
     * Twelve pad inputs with b ahead of a. It is written straight into the preferences in one
     * test, and is what the remap dialog's swap button must produce in another, so both paths are
     * checked against the same string.
     */
    private static final String SWAPPED_AB = "b,a,x,y,lb,rb,lt,rt,back,start,l3,r3";
    /**
     * Read from the application context, not from an activity, so values committed here are
     * already in place when Harness.startGame creates the activity.
     */
    private final SharedPreferences prefs =
            RuntimeActivity.renderPrefs(RuntimeEnvironment.getApplication());

    /**
     * The qualifier makes an 800 x 360 dp screen, which is 20:9. A 1080-row render at that aspect
     * is 1080 * 20 / 9 = 2400 columns, which is where the 2400 in the expected width arguments
     * comes from.
     */
    @Test
    @Config(qualifiers = "w800dp-h360dp")
    public void settingsReachTheArgumentsAndTheEnvironment() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // The driver gets its own folder under the store root; meta.json and the library file must
        // both be in it before read is called.
        File driver = new File(GpuDriverStore.root(context), "turnip");
        // libraryName has to match the file name written below, so the store can find the library
        // next to its metadata.
        TestSupport.write(new File(driver, "meta.json"),
                "{\"name\":\"Test Turnip\",\"libraryName\":\"libvulkan_test.so\"}".getBytes());
        // An ELF shared object's header, as far as the runtime stand-in reads it.
        byte[] elf = new byte[18];
        // The first four bytes are the standard ELF magic; the rest of the 18 bytes stay zero
        // except offset 16.
        System.arraycopy(new byte[] {0x7f, 'E', 'L', 'F'}, 0, elf, 0, 4);
        elf[16] = 3;
        TestSupport.write(new File(driver, "libvulkan_test.so"), elf);
        // With a custom driver selected, the Turnip variables (TU_DEBUG and the reserve flag) are
        // expected in the environment; the second test shows they are absent with the system
        // driver.
        GpuDriverStore.select(context, GpuDriverStore.read(driver));
        // commit rather than apply, so the writes are on disk before the activity reads them.
        prefs.edit().putString("render_height", "1080").putBoolean("wide", true)
                .putBoolean("aniso", false).putString("aa", "fxaa")
                .putBoolean("compat_shortcuts", true).putBoolean("compat_decode_bc", true)
                .putString("language", "2").putBoolean("cheat_hp", true)
                .putBoolean("cheat_stamina", true).putString("pad_map", SWAPPED_AB)
                .putString("fps", "30").putBoolean("prime", false).putBoolean("dof", true)
                .putString("compat_tu_mode", "gmem").putBoolean("compat_tu_noubwc", true)
                .putBoolean("compat_tu_reserve", true).commit();
        RuntimeActivity game = Harness.startGame();

        // The arguments are checked in three ways: exact position for the data root and the eleven
        // display arguments at indexes 6 to 16, membership for the shortcut arrays and the decode
        // flag, and the last two entries for language and region.
        List<String> args = NativeRuntime.arguments();
        assertEquals("--game_data_root=" + GameStorage.gameDir(game), args.get(0));
        // 2400 x 1080 (20:9): 1080 rows at the display's aspect, 2400 wide (the cap).
        assertEquals(Arrays.asList("--ds2_render_height=1080", "--ds2_render_width=2400",
                "--video_mode_width=2400", "--video_mode_height=1080", "--ds2_render_height=1080",
                "--gpu_edram_tiles=8192", "--present_max_height=1080", "--anisotropic_override=0",
                "--swap_post_effect=none", "--vulkan_scene_fxaa=1", "--present_effect=bilinear"),
                args.subList(6, 17));
        // compat_shortcuts adds both shortcut arrays; the transfer-only test below shows the
        // narrower key adds just the first.
        assertTrue(args.containsAll(Arrays.asList(RuntimeActivity.TRANSFER_SHORTCUTS_OFF)));
        assertTrue(args.containsAll(Arrays.asList(RuntimeActivity.RESOLVE_SHORTCUTS_OFF)));
        assertTrue(args.contains("--vulkan_decode_bc_textures=true"));
        // With language "2" a region argument follows the language as the final pair; with
        // language "1" the second test finds no region argument at all.
        assertEquals(Arrays.asList("--user_language=2", "--user_game_region=257"),
                args.subList(args.size() - 2, args.size()));

        // Each enabled cheat name is followed by a comma, so two cheats give "hp,stamina," with a
        // trailing comma.
        assertEquals("hp,stamina,", NativeRuntime.env("DS2_CHEATS"));
        assertEquals(SWAPPED_AB, NativeRuntime.env("DS2_PAD_MAP"));
        assertEquals("30", NativeRuntime.env("DS2_FPS"));
        assertEquals("0", NativeRuntime.env("DS2_VBLANK120"));
        assertEquals("0", NativeRuntime.env("DS2_PRIME_ASSIST"));
        assertEquals("1", NativeRuntime.env("DS2_DEPTH_OF_FIELD"));
        List<String> dlcDirs = new ArrayList<>();
        for (File dir : GameStorage.dlcPackageDirs(game)) {
            dlcDirs.add(dir.getAbsolutePath());
        }
        // The DLC folders are joined with ';' in the order dlcPackageDirs returns them, so the
        // expected value is built from the same call instead of being fixed.
        assertEquals(String.join(";", dlcDirs), NativeRuntime.env("DS2_DLC_DIRS"));
        assertEquals("", NativeRuntime.env("DS2_DLC_ROOT"));
        // compat_tu_mode and compat_tu_noubwc are joined in that order with a comma into one
        // TU_DEBUG value.
        assertEquals("gmem,noubwc", NativeRuntime.env("TU_DEBUG"));
        // The setting and the variable point opposite ways: compat_tu_reserve true gives "false".
        assertEquals("false", NativeRuntime.env("tu_dont_reserve_descriptor_set"));
    }

    /**
     * render_height 1440 with fsr on is expected to give a draw scale of 2 on both axes,
     * present_max_height=0 and the fsr present effect.
     */
    @Test
    public void noWideScreenUpTo16By9AndTheScaledHeights() {
        // Robolectric's default display is narrower than 16:9.
        prefs.edit().putBoolean("wide", true).putString("render_height", "1440")
                .putBoolean("fsr", true).putString("language", "1")
                .putString("compat_tu_mode", "gmem").commit();
        Harness.startGame();
        List<String> args = NativeRuntime.arguments();
        // Searching the joined string rules out a width argument with any value, not one exact
        // string.
        assertFalse(args.toString().contains("--ds2_render_width="));
        assertTrue(args.containsAll(Arrays.asList("--draw_resolution_scale_x=2",
                "--draw_resolution_scale_y=2", "--present_max_height=0", "--present_effect=fsr",
                "--user_language=1")));
        assertFalse(args.toString().contains("--user_game_region="));
        // Turnip's flags go with a custom driver only; the system one is in use.
        assertNull(NativeRuntime.env("TU_DEBUG"));
    }

    /**
     * Only the transfer key is set; the resolve array is checked by its first element only.
     */
    @Test
    public void transferShortcutsAloneTurnOffOnlyThem() {
        prefs.edit().putBoolean("compat_shortcuts_transfers", true).commit();
        Harness.startGame();
        List<String> args = NativeRuntime.arguments();
        assertTrue(args.containsAll(Arrays.asList(RuntimeActivity.TRANSFER_SHORTCUTS_OFF)));
        assertFalse(args.contains(RuntimeActivity.RESOLVE_SHORTCUTS_OFF[0]));
    }

    @Test
    public void firstStartSeedsTheProfileDefaultsAndKeepsTheSetOnes() throws Exception {
        // The profile is read before the preferences are cleared, so it describes the device and
        // not any stored choice.
        DeviceProfile.Profile profile = DeviceProfile.current();
        prefs.edit().clear().commit();
        // clear plus a new process makes the next start look like a first start after install.
        TestSupport.newProcess();
        Harness.startGame();
        assertEquals(profile.renderHeight, prefs.getString("render_height", null));
        assertEquals(profile.fps, prefs.getString("fps", null));
        assertEquals(profile.id, prefs.getString(DeviceProfile.KEY_PROFILE, null));
        // The first start writes the profile's height, frame rate and id into the preferences, and
        // reports in DS2_GPU_PROFILE that it did.
        assertEquals("GPU profile " + profile + "; first-start settings render_height="
                + profile.renderHeight + ", fps=" + profile.fps, NativeRuntime.env("DS2_GPU_PROFILE"));

        // Once the player's own values are stored, a second start in a new process must keep them
        // and say so in the profile variable.
        prefs.edit().putString("render_height", "360").putString("fps", "60").commit();
        TestSupport.newProcess();
        Harness.startGame();
        assertEquals("360", prefs.getString("render_height", null));
        assertEquals("60", NativeRuntime.env("DS2_FPS"));
        assertTrue(NativeRuntime.env("DS2_GPU_PROFILE")
                .endsWith("; the player's own resolution and frame rate kept"));
    }

    @Test
    public void fortyFpsStartAsksForThe120HzMode() {
        Display.Mode current = RuntimeEnvironment.getApplication()
                .getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getMode();
        int width = current.getPhysicalWidth(), height = current.getPhysicalHeight();
        // The fast mode reuses the current size and takes the next id, so the two modes differ
        // only in refresh rate; 119.88 Hz is close to three refreshes per 40 fps frame.
        Display.Mode fast = new Display.Mode(current.getModeId() + 1, width, height, 119.88f);
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(current.getModeId(), width, height, 60f), fast);
        prefs.edit().putString("fps", "40").commit();
        RuntimeActivity game = Harness.startGame();
        // The stage reached is compared exactly, so a change in how many stages a 40 fps start
        // passes shows up here.
        assertEquals(2, NativeRuntime.bootProgress());
        assertEquals("40", NativeRuntime.env("DS2_FPS"));
        // The window asks for the 119.88 Hz mode by id.
        assertEquals(fast.getModeId(), game.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void padSwapReachesTheSettingAndTheRuntime() {
        RuntimeActivity game = Harness.startGame();
        // The dialog is found through TestSupport.dialog, the button by its label text.
        PadRemap.show(game);
        AlertDialog remap = dialog();
        click(remap.getWindow().getDecorView(), game.getString(R.string.pad_remap_swap_ab));
        // The positive button both stores the mapping in the preferences and sends it to the
        // running runtime as the pad_map option.
        press(remap, AlertDialog.BUTTON_POSITIVE);
        assertEquals(SWAPPED_AB, PadRemap.setting(prefs));
        assertEquals(SWAPPED_AB, NativeRuntime.option("pad_map"));
    }
}
