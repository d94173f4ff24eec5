/*
 * Launches and hosts the game on SDL's Android activity. Before the native main starts,
 * getArguments turns the saved render settings and debug intent extras into environment variables
 * and command-line flags; the static helpers above it build those flags from a SharedPreferences
 * file. The activity also layers its own views over SDL's surface, keeps the system bars hidden,
 * and runs save backups, log export, restart and exit. One main-looper handler runs three timed
 * tasks: the boot timer, the delayed bar hide and the device note. The static gameStarted flag
 * outlives recreation of the activity within the process, so onCreate seeds defaults and restores
 * saves only before the first game start.
 */
package com.zenteto.android;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public final class RuntimeActivity extends SDLActivity {
  /**
   * Command code matched in onUnhandledMessage, which opens the game folder page for it and passes
   * every other code to the SDL base class.
   */
  private static final int COMMAND_OPEN_GAME_FOLDER = 32768;

  /**
   * Request codes for startActivityForResult; onActivityResult tells the log export and the backup
   * folder picker apart by them and hands any other code to the base class.
   */
  private static final int REQUEST_EXPORT_LOGS = 17491;

  private static final int REQUEST_SAVE_BACKUP_FOLDER = 17492;

  /**
   * Wait after each onResume before bootSettled runs; onResume cancels a pending run first, so
   * every resume starts a new 15 second wait.
   */
  private static final long BOOT_SETTLED_MS = 15000;

  /**
   * Default for --present_max_height; the lower heights, 1080, 1440 and the fsr setting replace it
   * in addDisplayArguments.
   */
  private static final int PRESENT_MAX_HEIGHT = 720;

  /**
   * Preference keys read in addCompatArgumentsTo only when GpuDriverStore.vendor() matches the
   * vendor checked there; nextStartState includes both keys.
   */
  static final String MALI_RELAXED_INTERPOLATORS = "mali_relaxed_interpolators";

  static final String MALI_NO_ROBUST = "mali_no_robust_buffer_access";

  static final boolean SHOW_AA = true;

  static final boolean DEFAULT_PRIME = true;

  static final String DEFAULT_FPS = "60";
  static final boolean DEFAULT_DEBUG_LOG = false;
  /**
   * Stored as text; languageId parses it, and "1" is English in LANGUAGE_NAMES.
   */
  static final String DEFAULT_LANGUAGE = "1";
  static final String DEFAULT_RENDER_HEIGHT = "720";
  /**
   * The same six values that wideSupported accepts.
   */
  static final String[] RENDER_HEIGHTS = {"360", "432", "540", "720", "1080", "1440"};
  /**
   * Stays null when onCreate skips view setup because SDL has no layout or reported broken
   * libraries, so every use checks for null first.
   */
  private TouchControlsView touchControls;
  /**
   * Parallel to LANGUAGE_NAMES: the id at index i is named by the entry at the same index. Index 0
   * is the "auto" choice, whose name is null and which languageName skips.
   */
  static final String[] LANGUAGE_IDS = {
      "auto", "1", "4", "3", "6", "5", "9", "11", "12", "2", "7", "8",
  };

  static final String[] LANGUAGE_NAMES = {
      null, "English", "Français", "Deutsch", "Italiano", "Español", "Português (Brasil)",
      "Polski", "Русский", "日本語", "한국어", "中文 (繁體)",
  };

  /**
   * Every setting this class reads or writes lives in this private file.
   */
  static SharedPreferences renderPrefs(Context context) {
    return context.getSharedPreferences("render_settings", MODE_PRIVATE);
  }

  /**
   * Maps the locale's language code to an id from LANGUAGE_IDS. For example "pt" gives 9, which
   * the tables name Português (Brasil), and "fr" gives 4. A code outside the case list gives 1.
   */
  static int deviceLanguageId() {
    String language = Locale.getDefault().getLanguage();
    switch (language) {
      case "ja": case "ko": case "zh": case "pt":
      case "it":
      case "fr": case "de": case "es": case "pl": case "ru":
        return "ja".equals(language) ? 2 : "ko".equals(language) ? 7
            : "zh".equals(language) ? 8 : "pt".equals(language) ? 9 : "fr".equals(language) ? 4
            : "de".equals(language) ? 3 : "it".equals(language) ? 6 : "es".equals(language)
            ? 5 : "pl".equals(language) ? 11 : "ru".equals(language) ? 12 : 1;
      default: return 1;
    }
  }

  /**
   * The scan starts at index 1, so "auto" never matches. An id missing from the table, such as 10,
   * falls back to the English entry.
   */
  static String languageName(int id) {
    for (int i = 1; i < LANGUAGE_IDS.length; ++i) {
      if (LANGUAGE_IDS[i].equals(Integer.toString(id))) {
        return LANGUAGE_NAMES[i];
      }
    }
    return LANGUAGE_NAMES[1];
  }

  /**
   * A stored "auto" follows the device locale each time this is called. A value that is not a
   * number yields 1, and a number missing from the table is returned as is.
   */
  static int languageId(SharedPreferences prefs) {
    String stored = prefs.getString("language", DEFAULT_LANGUAGE);
    if ("auto".equals(stored)) {
      return deviceLanguageId();
    }
    try {
      return Integer.parseInt(stored);
    } catch (NumberFormatException ignored) {
      return 1;
    }
  }

  private static final boolean DEFAULT_WIDE = false;

  /**
   * aaMode turns this into "none", so the scene FXAA level defaults to 0.
   */
  private static final String DEFAULT_AA = "off";

  /**
   * Delay between the bars appearing and being hidden again; scheduleHideSystemBars restarts it on
   * each new appearance.
   */
  private static final long HIDE_BARS_AFTER_MS = 2500;

  private static final long DEVICE_NOTE_MS = 4000;

  /**
   * Added when compat_shortcuts or compat_shortcuts_transfers is on; each flag sets one GPU option
   * to false.
   */
  static final String[] TRANSFER_SHORTCUTS_OFF = {
      "--gpu_skip_overwritten_color_transfers=false",
      "--gpu_constant_transfers_as_clears=false",
      "--gpu_redirect_msaa_depth_clears=false",
      "--gpu_ownership_from_first_row=false",
  };

  /**
   * Added when compat_shortcuts or compat_shortcuts_resolves is on.
   */
  static final String[] RESOLVE_SHORTCUTS_OFF = {
      "--direct_host_resolve=false", "--vulkan_resolve_feed_textures=false",
      "--vulkan_direct_resolve_float24=false", "--vulkan_direct_resolve_7e3=false",
      "--vulkan_direct_resolve_7e3_to_8888=false", "--vulkan_direct_resolve_4x_as_1x=false",
  };

  /**
   * getArguments sets this. From then on onCreate skips DeviceProfile.seedDefaults and any pending
   * save restore, even if the activity is recreated. restartGame and exitGame end the process,
   * which resets the flag to false.
   */
  private static volatile boolean gameStarted;

  /**
   * Written only by the first onCreate in a process and handed to native code as DS2_GPU_PROFILE.
   */
  private static volatile String gpuProfileLine = "";

  /**
   * All three timed tasks are posted here, so they run on the UI thread and can be cancelled by
   * removeCallbacks.
   */
  private final Handler bootHandler = new Handler(Looper.getMainLooper());

  /**
   * Runs once the game has stayed resumed for BOOT_SETTLED_MS. It clears the mark that onCreate
   * sets with markBootPending, then publishes the logs.
   */
  private final Runnable bootSettled = () -> {
    GpuDriverStore.clearBootPending(this);

    PlayerLogs.publish(this);
  };

  private final Runnable hideSystemBarsRunnable = this::hideSystemBars;

  /**
   * Repeats every DEVICE_NOTE_MS while the activity is resumed. It sends native option
   * "device_thermal" a text such as "bat_c=35.2 thermal=0 headroom=0.45". onPause removes it and
   * onResume posts it again.
   */
  private final Runnable deviceNote = new Runnable() {
    @Override public void run() {
      StringBuilder note = new StringBuilder();
      // With a null receiver, registerReceiver returns the last sticky battery broadcast and
      // registers nothing, so there is nothing to unregister.
      Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (battery != null) {
        // The extra is in tenths of a degree, so 352 becomes 35.2. The MIN_VALUE default marks a
        // missing extra, which is left out of the note.
        int tenthsCelsius = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        if (tenthsCelsius != Integer.MIN_VALUE) {
          note.append("bat_c=").append(tenthsCelsius / 10.0f);
        }
      }
      PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
      // Thermal status needs API 29 and headroom needs API 30; older devices send only the battery
      // part.
      if (power != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        int status = power.getCurrentThermalStatus();
        note.append(note.length() > 0 ? " " : "").append("thermal=").append(status);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // Forecast ten seconds ahead; a NaN result means the device gave no figure, so it is
          // omitted.
          float headroom = power.getThermalHeadroom(10);
          if (!Float.isNaN(headroom)) {
            note.append(String.format(Locale.ROOT, " headroom=%.2f", headroom));
          }
        }
      }
      try {
        // An empty note skips the native call but still reschedules.
        if (note.length() > 0) {
          nativeSetOption("device_thermal", note.toString());
        }
      } catch (UnsatisfiedLinkError ignored) {
        // Until the native library is loaded the call throws UnsatisfiedLinkError. Returning here
        // ends the chain until the next onResume posts it again.
        return;
      }
      bootHandler.postDelayed(this, DEVICE_NOTE_MS);
    }
  };

  /**
   * Volatile because getArguments reads it on SDL's main thread, not on the UI thread that creates
   * it in onCreate.
   */
  private volatile BootOverlay bootOverlay;
  private PerfOverlayView perfOverlay;
  private CompanionScreen companion;
  private SaveBackups.Worker saveBackups;
  /**
   * Set through reportGraphicsFailure and read in onDestroy. When it is non-null, a finishing
   * activity hands it to the driver page and ends the process.
   */
  private volatile String graphicsFailure;

  /**
   * Returns early when the debug cvars already hold --user_language, because getArguments appends
   * those cvars later and they should stand alone. For example, language "4" adds
   * --user_language=4 and --user_game_region=766.
   */
  static void addLanguageArguments(java.util.List<String> args, SharedPreferences prefs,
                                   String savedCvars) {
    if (savedCvars != null && savedCvars.contains("--user_language")) {
      return;
    }
    int id = languageId(prefs);
    int region = gameRegion(id);
    args.add("--user_language=" + id);
    if (region != 0) {
      args.add("--user_game_region=" + region);
    }
    Log.i("zenteto", "language " + id + " (" + prefs.getString("language", DEFAULT_LANGUAGE)
        + ", device " + Locale.getDefault().toLanguageTag() + "), game region "
        + region);
  }

  /**
   * Id 2 gives 257, and ids 7 and 8 give 508. Ids 1 and 9 give 0, which addLanguageArguments
   * leaves out; every other id gives 766.
   */
  static int gameRegion(int languageId) {
    switch (languageId) {
      case 2:
        return 257;
      case 7:
      case 8:
        return 508;
      default:
        return languageId == 1 || languageId == 9 ? 0 : 766;
    }
  }

  /**
   * Stored values outside this set get no wide width at all.
   */
  static boolean wideSupported(String height) {
    return "360".equals(height) || "432".equals(height) || "540".equals(height) ||
        "720".equals(height) || "1080".equals(height) || "1440".equals(height);
  }

  static int wideWidth(SharedPreferences prefs, int height, float aspect) {
    // Wide is off by default. An aspect at or below 1.7877778 also returns 0, so the normal width
    // is kept.
    if (!prefs.getBoolean("wide", DEFAULT_WIDE) || aspect <= 1.7877778f) {
      return 0;
    }
    // The width is rounded to a multiple of 16. For height 720 and aspect 2.0: 1440 / 16 = 90,
    // times 16 gives 1440.
    int width = Math.round(height * aspect / 16.0f) * 16;
    // Heights up to 540 and above 720 allow 2400; only 541 to 720, that is 720 itself among the
    // offered heights, gets 1760.
    int limit = height <= 540 || height > 720 ? 2400 : 1760;
    // Continuing the example, the limit for 720 is 1760, so 1440 stays. For 1080 at aspect 2.22,
    // 2397.6 rounds to 2400 and the 2400 limit keeps it.
    width = Math.min(width, limit);
    // The 16:9 width is rounded up to 16: for 720, (1280 + 15) / 16 * 16 = 1280. Since 1440 >
    // 1280, 1440 is returned; a width that is not wider yields 0.
    int sixteenByNine = (height * 16 / 9 + 15) / 16 * 16;
    return width > sixteenByNine ? width : 0;
  }

  /**
   * getRealSize covers the whole panel, including areas under the system bars. Dividing the long
   * edge by the short one gives the same ratio in either orientation, and a zero short edge falls
   * back to 16:9.
   */
  float displayAspect() {
    android.graphics.Point size = new android.graphics.Point();
    getWindowManager().getDefaultDisplay().getRealSize(size);
    int longEdge = Math.max(size.x, size.y);
    int shortEdge = Math.min(size.x, size.y);
    return shortEdge > 0 ? (float) longEdge / shortEdge : 16.0f / 9.0f;
  }

  /**
   * Any other stored value, including "off", becomes "none".
   */
  static String aaMode(SharedPreferences prefs) {
    String aaLevel = prefs.getString("aa", DEFAULT_AA);
    return "fxaa".equals(aaLevel) || "fxaa_extreme".equals(aaLevel) ? aaLevel : "none";
  }

  static void addDisplayArguments(java.util.List<String> args, SharedPreferences prefs,
                                  float displayAspect) {
    String renderHeight = prefs.getString("render_height", DEFAULT_RENDER_HEIGHT);
    boolean fsr = prefs.getBoolean("fsr", false);
    // The base height is the stored value for 360, 432, 540 and 1080; 1440 and any unknown value
    // use 720.
    int renderBase = "360".equals(renderHeight) || "432".equals(renderHeight) ||
                     "540".equals(renderHeight) ? Integer.parseInt(renderHeight) :
                     "1080".equals(renderHeight) ? 1080 : 720;
    // 1440 is not rendered directly. It keeps base 720 and doubles the draw resolution in each
    // axis below.
    boolean useResolutionScale = "1440".equals(renderHeight);
    int wideWidth =
        wideSupported(renderHeight) ? wideWidth(prefs, renderBase, displayAspect)
                                    : 0;
    // A non-zero wide width sets the render size and the video mode to width by base height. For
    // 1440 it pairs a 720 base with the 2x scale.
    if (wideWidth != 0) {
      args.add("--ds2_render_height=" + renderBase);
      args.add("--ds2_render_width=" + wideWidth);
      args.add("--video_mode_width=" + wideWidth);
      args.add("--video_mode_height=" + renderBase);
      if (renderBase <= 720) {
        args.add("--gpu_edram_tiles=4096");
      }
      Log.i("zenteto", "display: wide screen " + wideWidth + "x" + renderBase
          + " (display aspect " + displayAspect + ")");
    }
    // With an unknown height, only --present_max_height=720 is added here.
    int presentHeight = PRESENT_MAX_HEIGHT;
    if ("360".equals(renderHeight) || "432".equals(renderHeight) ||
        "540".equals(renderHeight)) {
      args.add("--ds2_render_height=" + Integer.parseInt(renderHeight));
      presentHeight = Integer.parseInt(renderHeight);
    } else if ("1080".equals(renderHeight)) {
      args.add("--ds2_render_height=1080");
      args.add("--gpu_edram_tiles=8192");
      presentHeight = 1080;
    } else if (useResolutionScale) {
      args.add("--draw_resolution_scale_x=2");
      args.add("--draw_resolution_scale_y=2");
      presentHeight = 0;
    }
    // The fsr setting always removes the cap and selects the fsr present effect; otherwise the
    // image is scaled bilinearly to presentHeight.
    args.add("--present_max_height=" + (fsr ? 0 : presentHeight));
    boolean anisotropic = prefs.getBoolean("aniso", true);
    if (!anisotropic) {
      args.add("--anisotropic_override=0");
    }
    args.add("--swap_post_effect=none");
    String aaLevel = aaMode(prefs);
    // aaMode has already limited the choice, so the value is 2, 1 or 0.
    int sceneFxaa = "fxaa_extreme".equals(aaLevel) ? 2 : "fxaa".equals(aaLevel) ? 1 : 0;
    args.add("--vulkan_scene_fxaa=" + sceneFxaa);
    args.add(fsr ? "--present_effect=fsr" : "--present_effect=bilinear");
    Log.i("zenteto", "display: render height " + renderHeight + ", " +
        (fsr ? "FSR upscaling" : "display scaling") + ", anisotropic filtering " +
        (anisotropic ? "4x" : "off"));
  }

  /**
   * fps "40" always wants the 120 Hz panel mode. "60" wants it only when panel120 is set, and any
   * other fps never does.
   */
  static boolean panel120Wanted(SharedPreferences prefs) {
    String fps = prefs.getString("fps", DEFAULT_FPS);
    return "40".equals(fps) || ("60".equals(fps) && prefs.getBoolean("panel120", false));
  }

  /**
   * Joins these settings with "|" in a fixed order, so two strings built before and after an edit
   * differ only when one of these keys changed. Compares settings read at start, not live ones. It
   * reads panel120 only through panel120Wanted, so an fps change counts only when it flips that
   * result.
   */
  static String nextStartState(SharedPreferences prefs) {
    return prefs.getString("language", DEFAULT_LANGUAGE) + "|" +
        prefs.getString("render_height", DEFAULT_RENDER_HEIGHT) + "|" +
        prefs.getBoolean("fsr", false) + "|" + prefs.getBoolean("wide", DEFAULT_WIDE) +
        "|" + prefs.getBoolean("aniso", true) + "|" +
        prefs.getBoolean("debug_log", DEFAULT_DEBUG_LOG) + "|" + panel120Wanted(prefs) + "|" +
        prefs.getBoolean("compat_shortcuts", false) + "|" +
        prefs.getBoolean("compat_gpl", false) + "|" +
        prefs.getBoolean("compat_dynrender", false) + "|" +
        prefs.getString("compat_tu_mode", "") + "|" +
        prefs.getBoolean("compat_tu_noubwc", false) + "|" +
        prefs.getBoolean("compat_shader", false) + "|" +
        prefs.getBoolean("compat_decode_bc", false) + "|" +
        prefs.getBoolean("compat_tu_reserve", false) + "|" +
        prefs.getBoolean("compat_hdr_r11g11b10", false) + "|" +
        prefs.getBoolean("compat_shortcuts_transfers", false) + "|" +
        prefs.getBoolean("compat_shortcuts_resolves", false) + "|" +
        prefs.getBoolean("compat_feed_off", false) + "|" +
        prefs.getBoolean("compat_lazy_off", false) + "|" +
        prefs.getBoolean("compat_7e3_resolve_off", false) + "|" +
        prefs.getBoolean(MALI_RELAXED_INTERPOLATORS, false) + "|" +
        prefs.getBoolean(MALI_NO_ROBUST, false);
  }

  /**
   * Records the list size first, so the log line names only the flags this call appended.
   */
  static void addCompatArguments(java.util.List<String> args, SharedPreferences prefs) {
    int before = args.size();
    addCompatArgumentsTo(args, prefs);
    if (args.size() > before) {
      Log.i("zenteto", "GPU compatibility: " +
          String.join(" ", args.subList(before, args.size())));
    }
  }

  private static void addCompatArgumentsTo(java.util.List<String> args,
                                          SharedPreferences prefs) {
    // compat_shortcuts turns on both shortcut sets and four more flags. The two narrower keys each
    // turn on only their own set.
    boolean shortcuts =
        prefs.getBoolean("compat_shortcuts", false);
    if (shortcuts || prefs.getBoolean("compat_shortcuts_transfers", false)) {
      java.util.Collections.addAll(args, TRANSFER_SHORTCUTS_OFF);
    }
    if (shortcuts || prefs.getBoolean("compat_shortcuts_resolves", false)) {
      java.util.Collections.addAll(args, RESOLVE_SHORTCUTS_OFF);
    }
    if (shortcuts) {
      java.util.Collections.addAll(args, new String[] {
          "--vulkan_shared_memory_hoist_uploads=false",
          "--spirv_texture_sign_specialization=false",
          "--spirv_texture_exp_adjust_specialization=false",
          "--vulkan_memexport_coalesce_barriers=false",
      });
    }
    if (prefs.getBoolean("compat_shader", false)) {
      java.util.Collections.addAll(args, new String[] {
          "--spirv_texture_sign_branch=false",
          "--spirv_structured_forward_jumps=false",
          "--vulkan_texture_fetch_implicit_lod=false",
          "--vulkan_shared_memory_texel_buffer=false",
      });
    }

    if (prefs.getBoolean("compat_decode_bc", false)) {
      args.add("--vulkan_decode_bc_textures=true");
    }
    if (prefs.getBoolean("compat_hdr_r11g11b10", false)) {
      args.add("--vulkan_7e3_as_r11g11b10=true");
    }

    if (prefs.getBoolean("compat_gpl", false)) {
      java.util.Collections.addAll(args, new String[] {
          "--vulkan_pipeline_libraries=false",
          "--vulkan_precompile_vertex_libraries=false",
      });
    }

    if (prefs.getBoolean("compat_dynrender", false)) {
      args.add("--vulkan_dynamic_rendering=false");
    }

    // The three options below apply only when GpuDriverStore.vendor() is this one vendor; for any
    // other vendor their keys have no effect.
    if (GpuDriverStore.vendor() == GpuDriverStore.Vendor.MALI) {

      if (prefs.getBoolean("debug_log", DEFAULT_DEBUG_LOG)) {
        args.add("--vulkan_log_image_compression=true");
      }
      if (prefs.getBoolean(MALI_RELAXED_INTERPOLATORS, false)) {
        args.add("--vulkan_relaxed_precision_interpolators=true");
      }

      if (prefs.getBoolean(MALI_NO_ROBUST, false)) {
        args.add("--vulkan_robust_buffer_access=false");
      }
    }
  }

  /**
   * Only "sysmem" or "gmem" pass as a mode. For example, mode "gmem" with compat_tu_noubwc on
   * gives "gmem,noubwc", and nothing set gives an empty string.
   */
  static String turnipDebugFlags(SharedPreferences prefs) {
    StringBuilder flags = new StringBuilder();
    String mode = prefs.getString("compat_tu_mode", "");
    if ("sysmem".equals(mode) || "gmem".equals(mode)) {
      flags.append(mode);
    }
    if (prefs.getBoolean("compat_tu_noubwc", false)) {
      flags.append(flags.length() > 0 ? "," : "").append("noubwc");
    }
    return flags.toString();
  }

  /**
   * Choosing later only closes the dialog; the changed settings wait for the next start.
   */
  void offerRestart() {
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.restart_title))
        .setMessage(getString(R.string.restart_message))
        .setPositiveButton(getString(R.string.restart_now), (d, w) -> restartGame())
        .setNegativeButton(getString(R.string.restart_later), null)
        .show();
  }

  /**
   * CLEAR_TASK with NEW_TASK starts a fresh task for the activity. Ending the process then resets
   * gameStarted and the native state, so the new onCreate seeds defaults and applies pending
   * restores again.
   */
  void restartGame() {
    Intent restart = new Intent(this, RuntimeActivity.class)
                         .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                   Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(restart);
    Runtime.getRuntime().exit(0);
  }

  void confirmExit() {
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.exit_title))
        .setMessage(getString(R.string.exit_message))
        .setPositiveButton(getString(R.string.exit_confirm), (d, w) -> exitGame())
        .setNegativeButton(getString(R.string.touch_cancel), null)
        .show();
  }

  /**
   * Releases touches, stops the backup worker and clears the boot mark before removing the task,
   * because exit(0) ends the process without running onDestroy.
   */
  private void exitGame() {
    Log.i("zenteto", "exit from CTRL");
    if (touchControls != null) {
      touchControls.clearTouches();
    }
    stopSaveBackups();
    GpuDriverStore.clearBootPending(this);
    finishAndRemoveTask();
    Runtime.getRuntime().exit(0);
  }

  /**
   * Takes the first supported mode with the current physical size and a rate within 1 Hz of 120,
   * so 119.88 also matches. If none matches, the window keeps its mode.
   */
  private void requestDisplayMode120() {
    android.view.Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? getDisplay() : getWindowManager().getDefaultDisplay();
    if (display == null) return;
    android.view.Display.Mode current = display.getMode();
    for (android.view.Display.Mode mode : display.getSupportedModes()) {
      if (mode.getPhysicalWidth() == current.getPhysicalWidth() &&
          mode.getPhysicalHeight() == current.getPhysicalHeight() &&
          Math.abs(mode.getRefreshRate() - 120f) < 1f) {
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.preferredDisplayModeId = mode.getModeId();
        getWindow().setAttributes(lp);
        return;
      }
    }
  }

  /**
   * commit writes the prefs before returning, and the native fps changes at once. panel120 is only
   * stored here, because requestDisplayMode120 runs only in onCreate.
   */
  void applyFrameRate(String fps, boolean panel120) {
    renderPrefs(this).edit()
        .putString("fps", fps)
        .putBoolean("panel120", panel120)
        .commit();
    nativeSetOption("fps", fps);
  }

  private void applySustainedPerformanceMode() {
    boolean debuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    // Release builds always want sustained mode; debuggable builds can turn it off with the extra
    // DS2_SUSTAINED=0.
    boolean wanted = !debuggable || !"0".equals(getIntent().getStringExtra("DS2_SUSTAINED"));
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    boolean supported = power != null && power.isSustainedPerformanceModeSupported();
    if (wanted && supported) {
      getWindow().setSustainedPerformanceMode(true);
    }
    Log.i("zenteto", "sustained performance mode: " +
        (!supported ? "not supported on this device"
                    : wanted ? "on" : "off (DS2_SUSTAINED=0)"));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Installed first, so a crash anywhere later in onCreate is caught as well.
    PlayerLogs.installCrashHandler(this);
    if (!gameStarted) gpuProfileLine = DeviceProfile.seedDefaults(this);

    // Any pending restore is applied before super.onCreate; it returns a message to toast, or
    // null.
    String restored = gameStarted ? null : SaveBackups.applyPendingRestore(this);
    super.onCreate(savedInstanceState);
    org.lorvolin.port135960.Entry.show(this);
    if (restored != null) {
      Toast.makeText(this, restored, Toast.LENGTH_LONG).show();
    }
    hideSystemBars();
    applySustainedPerformanceMode();

    boolean panel120 = panel120Wanted(renderPrefs(this));
    boolean debuggable = (getApplicationInfo().flags &
                           android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    // On debuggable builds the DS2_VBLANK120 extra overrides the setting: "1" turns it on and any
    // other value turns it off.
    if (debuggable && getIntent().getStringExtra("DS2_VBLANK120") != null) {
      panel120 = "1".equals(getIntent().getStringExtra("DS2_VBLANK120"));
    }
    if (panel120) requestDisplayMode120();
    // Hides the bars again after the current pass of the main queue, on top of the direct call
    // above.
    bootHandler.post(this::hideSystemBars);
    // When either bar shows, the touch controls come back and a hide is scheduled, so revealed
    // bars disappear again after HIDE_BARS_AFTER_MS.
    ViewCompat.setOnApplyWindowInsetsListener(
        getWindow().getDecorView(), (view, insets) -> {
          if (insets.isVisible(WindowInsetsCompat.Type.statusBars()) ||
              insets.isVisible(WindowInsetsCompat.Type.navigationBars())) {
            if (touchControls != null) touchControls.revealCtrl();
            scheduleHideSystemBars();
          }
          return insets;
        });

    GameStorage.prepare(this);

    // Stays set until bootSettled, exitGame or onDestroy clears it.
    GpuDriverStore.markBootPending(this);

    // A backup worker starts only when a backup folder has been chosen.
    if (SaveBackups.folderSetting(this) != null) startSaveBackups(false);

    // mLayout and mBrokenLibraries come from the SDL base. Without a layout, or after a library
    // load failure, no overlays, touch controls or companion screen are made.
    if (mLayout != null && !mBrokenLibraries) {
      bootOverlay = new BootOverlay(this);
      // Views are added in stacking order, so the touch controls, added last, sit above the boot
      // and performance overlays.
      mLayout.addView(bootOverlay, new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT));
      perfOverlay = new PerfOverlayView(this);
      perfOverlay.setVisibility(View.GONE);
      mLayout.addView(perfOverlay, new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT));
      // The debuggable-only extra DS2_PERF_VIEW=1 forces the overlay on regardless of the overlay
      // setting.
      boolean perfForced = debuggable && "1".equals(getIntent().getStringExtra("DS2_PERF_VIEW"));
      setPerfOverlay(perfForced || renderPrefs(this).getBoolean("overlay", false));
      touchControls = new TouchControlsView(this);
      mLayout.addView(touchControls, new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.MATCH_PARENT));
      // Sends an all-released touch state before the controls report any input.
      nativeSetTouchInput(0, 0, 0, 0, 0, 0, 0);
      companion = new CompanionScreen(this);
    }
  }

  void reportGraphicsFailure(String summary) {
    graphicsFailure = summary;
  }

  /**
   * While the controls are hidden, back is consumed on both press and release and opens settings
   * on an uncancelled release. Otherwise a release reveals the controls and the event passes on.
   */
  @Override
  public boolean dispatchKeyEvent(android.view.KeyEvent event) {
    if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK &&
        touchControls != null && touchControls.ctrlGone()) {
      if (event.getAction() == android.view.KeyEvent.ACTION_UP &&
          !event.isCanceled()) {
        touchControls.openSettingsFromBack();
      }
      return true;
    }
    if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK &&
        event.getAction() == android.view.KeyEvent.ACTION_UP &&
        !event.isCanceled() && touchControls != null) {
      touchControls.revealCtrl();
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onBackPressed() {
    if (touchControls != null && touchControls.ctrlGone()) {
      touchControls.openSettingsFromBack();
      return;
    }
    if (touchControls != null) touchControls.revealCtrl();
    super.onBackPressed();
  }

  /**
   * apply writes in the background; the companion screen is then told to update.
   */
  void applyCompanionSetting(boolean enabled, boolean awayFromHome) {
    renderPrefs(this).edit()
        .putBoolean("companion", enabled)
        .putBoolean("companion_hide", awayFromHome)
        .apply();
    if (companion != null) companion.update();
  }

  void setPerfOverlay(boolean enabled) {
    if (perfOverlay != null) perfOverlay.setShown(enabled);
  }

  void openGpuDriverPage() {
    Intent page = new Intent(this, GpuDriverActivity.class);
    page.putExtra("from_game", true);
    startActivity(page);
  }

  @Override
  protected boolean onUnhandledMessage(int command, Object param) {
    if (command == COMMAND_OPEN_GAME_FOLDER) {
      openGameFolderPage();
      return true;
    }
    return super.onUnhandledMessage(command, param);
  }

  void openGameFolderPage() {
    Intent page = new Intent(this, GameFolderActivity.class);
    page.putExtra("from_game", true);
    startActivity(page);
  }

  void startLogExport() {
    startLogExport(false);
  }

  /**
   * The flag is kept until onActivityResult, which needs it after the picker returns. A missing
   * picker only shows a toast.
   */
  void startLogExport(boolean forReport) {
    reportAfterLogExport = forReport;
    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("application/zip")
        .putExtra(Intent.EXTRA_TITLE,
                  PlayerLogs.exportName(new java.util.Date()));
    try {
      startActivityForResult(create, REQUEST_EXPORT_LOGS);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, getString(R.string.logs_no_picker), Toast.LENGTH_LONG).show();
    }
  }

  void openSaveBackupsPage() {
    new SaveBackups.Page(this, false).show();
  }

  /**
   * Opens the picker at the current backup folder when its tree URI can be turned into a document
   * URI. If that fails, the picker opens at its default place.
   */
  void chooseSaveBackupFolder() {
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    Uri current = SaveBackups.folderSetting(this);
    if (current != null) {
      try {
        String docId = DocumentsContract.getTreeDocumentId(current);
        pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
            DocumentsContract.buildDocumentUriUsingTree(current, docId));
      } catch (RuntimeException ignored) {
      }
    }
    try {
      startActivityForResult(pick, REQUEST_SAVE_BACKUP_FOLDER);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, getString(R.string.backup_no_picker),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The worker is created once and reused. checkSoon is asked for only after a folder change, and
   * onPause asks for it too.
   */
  void startSaveBackups(boolean afterFolderChange) {
    if (saveBackups == null) saveBackups = new SaveBackups.Worker(this);
    if (afterFolderChange) saveBackups.checkSoon();
  }

  /**
   * Setting the field to null makes the next start create a new worker.
   */
  void stopSaveBackups() {
    if (saveBackups != null) saveBackups.shutdown();
    saveBackups = null;
  }

  private boolean reportAfterLogExport;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_EXPORT_LOGS) {
      // The flag is cleared whatever the result, so a later plain export never opens a report.
      boolean report = reportAfterLogExport;
      reportAfterLogExport = false;
      if (resultCode == RESULT_OK && data != null && data.getData() != null) {
        exportLogs(data.getData(), report);
      }
      return;
    }
    if (requestCode != REQUEST_SAVE_BACKUP_FOLDER) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    // A cancelled or empty pick changes nothing. If setFolder throws, its message is shown and no
    // worker starts.
    if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
    try {
      SaveBackups.setFolder(this, data.getData());
    } catch (RuntimeException error) {
      Toast.makeText(this, getString(R.string.backup_failed,
          String.valueOf(error.getMessage())), Toast.LENGTH_LONG).show();
      return;
    }
    startSaveBackups(true);
    new SaveBackups.Page(this, true).show();
  }

  /**
   * Returns "?" as the version when the package lookup fails. The settings dump goes through a
   * TreeMap so the keys come out sorted.
   */
  String logDeviceText() {
    String versionName = "?";
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
    }
    GpuDriverStore.Installed installed = GpuDriverStore.selectedDriver(this);
    SharedPreferences prefs = renderPrefs(this);
    return PlayerLogs.deviceDescription()
        + "\napp=" + getPackageName() + " " + versionName
        + "\ngpu=" + GpuDriverStore.gpuModel()
        + "\ndriver=" + (installed != null ? installed.metadata.name : "System GPU driver")
        + "\nsettings=" + new java.util.TreeMap<>(prefs.getAll());
  }

  private void exportLogs(Uri destination, boolean reportAfterSave) {
    // The file list and device text are gathered on the UI thread; only the zip writing runs on
    // the worker thread.
    final java.util.List<File> files = PlayerLogs.exportable(PlayerLogs.directory(this));
    final String device = logDeviceText();
    new Thread(() -> {
      String result;
      String savedName;
      try (OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
        if (output == null) throw new IOException("the file could not be opened");
        // A zip meant for a problem report is kept under a size limit.
        long sizeLimit = reportAfterSave ? PlayerLogs.GITHUB_ATTACHMENT_BUDGET : Long.MAX_VALUE;
        // A false result means something was left out to fit, and the toast says so.
        boolean complete = PlayerLogs.exportZip(files, device, output, sizeLimit);

        savedName = null;
        // Asks the provider for the saved file's display name. If that fails, the toast says "a
        // zip" and a report uses a newly generated export name.
        try (Cursor cursor = getContentResolver().query(destination,
            new String[] {"_display_name"}, null, null, null)) {
          if (cursor != null && cursor.moveToFirst()) savedName = cursor.getString(0);
        } catch (RuntimeException ignored) {
        }
        result = getString(R.string.logs_saved, savedName != null ? savedName : "a zip")
            + (complete ? "" : " " + getString(R.string.report_capture_left_out));
        if (savedName == null) savedName = PlayerLogs.exportName(new java.util.Date());
      } catch (IOException | RuntimeException error) {
        savedName = null;
        // A failed save leaves savedName null, so no report page opens.
        result = getString(R.string.logs_save_failed, String.valueOf(error.getMessage()));
      }
      final String message = result;
      final String reportName = reportAfterSave ? savedName : null;
      // The toast and the report page need the UI thread.
      runOnUiThread(() -> {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (reportName != null) ProblemReport.openIssue(this, reportName);
      });
    }, "DS2 log export").start();
  }

  @Override
  protected void onPause() {
    // Stops the device note chain while paused; onResume restarts it.
    bootHandler.removeCallbacks(deviceNote);
    if (touchControls != null) touchControls.onHostPause();
    PlayerLogs.publish(this);
    if (saveBackups != null) saveBackups.checkSoon();
    if (companion != null) companion.onPause();
    super.onPause();
  }

  private void hideSystemBars() {
    Window window = getWindow();
    // The method also runs from posted tasks, so it returns when there is no window.
    if (window == null) {
      return;
    }
    // Lets content draw under the bars. Cutout mode is ALWAYS on API 30 and up and SHORT_EDGES on
    // API 28 and 29, and attributes are set only when the mode changes.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = window.getAttributes();
      int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
          : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      if (lp.layoutInDisplayCutoutMode != mode) {
        lp.layoutInDisplayCutoutMode = mode;
        window.setAttributes(lp);
      }
    }
    WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(window, window.getDecorView());
    // Updates the swipe behavior before hiding, so the bars come back with the current behavior.
    updateSystemBarsBehavior();
    controller.hide(WindowInsetsCompat.Type.systemBars());
  }

  void updateSystemBarsBehavior() {
    WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // When the controls hide everything, an edge swipe shows the bars normally; otherwise the
    // swipe shows them only briefly.
    boolean edgeSwipeMayReveal =
        touchControls != null && touchControls.hidesAllControls();
    controller.setSystemBarsBehavior(edgeSwipeMayReveal
        ? WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
        : WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
  }

  private void scheduleHideSystemBars() {
    // Removes any pending hide first, so only one hide is queued and it fires HIDE_BARS_AFTER_MS
    // after the latest appearance.
    bootHandler.removeCallbacks(hideSystemBarsRunnable);
    bootHandler.postDelayed(hideSystemBarsRunnable, HIDE_BARS_AFTER_MS);
  }

  @Override protected void onResume() {
    super.onResume();
    hideSystemBars();
    if (touchControls != null) touchControls.onHostResume();
    if (companion != null) companion.onResume();
    // Remove-then-post keeps a single pending bootSettled and a single device note chain even
    // after repeated resumes.
    bootHandler.removeCallbacks(bootSettled);
    bootHandler.postDelayed(bootSettled, BOOT_SETTLED_MS);

    bootHandler.removeCallbacks(deviceNote);
    bootHandler.post(deviceNote);
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    // Held touches are dropped when focus is lost, before the base class handles the change.
    if (!hasFocus && touchControls != null) touchControls.clearTouches();
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) hideSystemBars();
  }

  @Override protected void onDestroy() {
    if (touchControls != null) touchControls.clearTouches();
    stopSaveBackups();
    // Cancels the pending boot and bar tasks so they cannot run on a destroyed activity.
    bootHandler.removeCallbacks(bootSettled);
    bootHandler.removeCallbacks(hideSystemBarsRunnable);

    GpuDriverStore.clearBootPending(this);
    super.onDestroy();
    // Only a finishing activity with a recorded graphics failure opens the driver page in a fresh
    // task and ends the process; a recreated activity skips this.
    if (isFinishing() && graphicsFailure != null) {
      Intent page = new Intent(this, GpuDriverActivity.class);
      page.putExtra("graphics_failure", graphicsFailure);
      page.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(page);
      Runtime.getRuntime().exit(0);
    }
  }

  @Override
  protected String[] getLibraries() {
    // SDL loads these in order, and the last entry, "main", is the library it starts main from.
    return new String[] {"c++_shared", "SDL3", "rexruntime", "rexgpu-xenos", "main"};
  }

  @Override
  protected String[] getArguments() {
    // Set at the start, so onCreate in the same process no longer reseeds or restores.
    gameStarted = true;

    File gameRoot = GameStorage.gameDir(this);
    // SDL calls this on its main thread before native main starts. The variables set here are in
    // place when the native code starts.
    nativeSetenv("DS2_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir + "/");
    nativeSetenv("REX_ANDROID_APP_DIR", PlayerLogs.directory(this).getParentFile().getAbsolutePath() + "/");

    File logDir = PlayerLogs.directory(this);
    nativeSetenv("DS2_LOG_DIR", logDir.getAbsolutePath());
    nativeSetenv("DS2_ANDROID_DEVICE", PlayerLogs.deviceDescription());
    nativeSetenv("DS2_GPU_PROFILE", gpuProfileLine);
    nativeSetenv("MESA_SHADER_CACHE_DIR",
                 new File(getCacheDir(), "mesa_shader_cache").getAbsolutePath());
    nativeSetenv("MESA_SHADER_CACHE_MAX_SIZE", "256M");
    boolean debuggable =
        (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE)
        != 0;
    // Debuggable builds can pick a driver with the DS2_GPU_DRIVER extra: "system" forces no custom
    // driver, and any other name is looked up under the driver root.
    String requestedDriver = debuggable ? getIntent().getStringExtra("DS2_GPU_DRIVER") : null;
    GpuDriverStore.Installed driver = "system".equals(requestedDriver) ? null
        : GpuDriverStore.selectedDriver(this);
    // Empty names and names containing "/" are rejected, which keeps the lookup one folder
    // directly under the root. A folder without a library file falls back to the selected driver
    // with a warning.
    if (requestedDriver != null && !"system".equals(requestedDriver) &&
        !requestedDriver.isEmpty() && !requestedDriver.contains("/")) {
      GpuDriverStore.Installed onDisk =
          GpuDriverStore.read(new File(GpuDriverStore.root(this), requestedDriver));
      if (onDisk != null && onDisk.library().isFile()) {
        driver = onDisk;
      } else {
        Log.w("DS2", "DS2_GPU_DRIVER " + requestedDriver
            + ": not installed; using the selection");
      }
    }
    if (driver != null) {
      nativeSetenv("DS2_CUSTOM_DRIVER_DIR", driver.directory.getAbsolutePath() + "/");
      nativeSetenv("DS2_VK_CUSTOM_DRIVER", driver.metadata.libraryName);
      nativeSetenv("DS2_VK_CUSTOM_DRIVER_MODE",
                   GpuDriverStore.loadMode(this, driver));

      boolean adreno650SyncDraw = GpuDriverStore.needsAdreno650SyncDraw(
          GpuDriverStore.gpuModel(), driver.metadata);
      if (adreno650SyncDraw) {
        nativeSetenv("DS2_VK_ADRENO650_SYNC_DRAW", "1");
      }

      if (renderPrefs(this).getBoolean("compat_tu_reserve", false)) {
        nativeSetenv("tu_dont_reserve_descriptor_set", "false");
        Log.i("zenteto", "tu_dont_reserve_descriptor_set=false");
      }
      String debugFlags = turnipDebugFlags(renderPrefs(this));
      // Adds "sysmem" only for this driver and GPU pair and only when no mode is set yet, because
      // the "mem" test catches both "sysmem" and "gmem". For example, empty flags become "sysmem",
      // and with sync draw "syncdraw,sysmem".
      if (GpuDriverStore.isTurnip(driver) &&
          GpuDriverStore.needsTurnipSysmem(GpuDriverStore.gpuModel(), driver.metadata) &&
          !debugFlags.contains("mem")) {
        debugFlags = debugFlags.isEmpty() ? "sysmem" : "sysmem," + debugFlags;
      }
      if (!debugFlags.isEmpty()) {
        // "syncdraw" goes into TU_DEBUG only when some other flag is already present.
        if (adreno650SyncDraw) debugFlags = "syncdraw," + debugFlags;
        nativeSetenv("TU_DEBUG", debugFlags);
        Log.i("zenteto", "TU_DEBUG=" + debugFlags);
      }

      if (driver.metadata.isPanVk()) {
        nativeSetenv("PAN_I_WANT_A_BROKEN_VULKAN_DRIVER", "1");
      }
    }

    // With these three present modes off, only FIFO is left, which the Vulkan standard requires
    // every surface to support.
    nativeSetenv("REX_VULKAN_ALLOW_PRESENT_MODE_MAILBOX", "false");
    nativeSetenv("REX_VULKAN_ALLOW_PRESENT_MODE_IMMEDIATE", "false");
    nativeSetenv("REX_VULKAN_ALLOW_PRESENT_MODE_FIFO_RELAXED", "false");

    SharedPreferences renderPrefs = renderPrefs(this);
    nativeSetenv("DS2_FRAME_OVERLAY", "0");
    nativeSetenv("DS2_DEPTH_OF_FIELD",
                 renderPrefs.getBoolean("dof", false) ? "1" : "0");

    StringBuilder cheats = new StringBuilder();
    if (renderPrefs.getBoolean("cheat_hp", false)) cheats.append("hp,");
    if (renderPrefs.getBoolean("cheat_stamina", false)) cheats.append("stamina,");
    if (renderPrefs.getBoolean("cheat_wear", false)) cheats.append("wear,");
    // On debuggable builds an extra with the same name skips this value; the extras loop below
    // sets it instead.
    if (!debuggable || getIntent().getStringExtra("DS2_CHEATS") == null) {
      nativeSetenv("DS2_CHEATS", cheats.toString());
    }

    nativeSetenv("DS2_PAD_MAP", PadRemap.setting(renderPrefs));
    if (!debuggable || getIntent().getStringExtra("DS2_PRIME_ASSIST") == null) {
      nativeSetenv("DS2_PRIME_ASSIST",
                   renderPrefs.getBoolean("prime", DEFAULT_PRIME) ? "1" : "0");
    }
    nativeSetenv("DS2_FPS", renderPrefs.getString("fps", DEFAULT_FPS));
    nativeSetenv("DS2_VBLANK120", panel120Wanted(renderPrefs) ? "1" : "0");
    boolean diag = renderPrefs.getBoolean("debug_log", DEFAULT_DEBUG_LOG);
    // The extra DS2_DIAG overrides the debug log setting: "0" turns it off and any other value
    // turns it on.
    if (debuggable && getIntent().getStringExtra("DS2_DIAG") != null) {
      diag = !"0".equals(getIntent().getStringExtra("DS2_DIAG"));
    }
    nativeSetenv("DS2_DIAG", diag ? "1" : "0");


    nativeSetenv("DS2_SAVE_SNAPSHOTS", "0");

    // DLC package folders are joined with ";" and give an empty string when there are none.
    StringBuilder dlcDirs = new StringBuilder();
    for (File pkg : GameStorage.dlcPackageDirs(this)) {
      dlcDirs.append(dlcDirs.length() > 0 ? ";" : "").append(pkg.getAbsolutePath());
    }
    nativeSetenv("DS2_DLC_DIRS", dlcDirs.toString());
    File dlcRoot = GameStorage.dlcContentRoot(this);
    nativeSetenv("DS2_DLC_ROOT", dlcRoot != null ? dlcRoot.getAbsolutePath() : "");

    if ((getApplicationInfo().flags &
         android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      String intentRoot = getIntent().getStringExtra("game_root");
      if (intentRoot != null && !intentRoot.isEmpty()) gameRoot = new File(intentRoot);
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        // Extras whose names start with one of these prefixes go straight into the environment,
        // after the values set above.
        for (java.util.Iterator<String> it = extras.keySet().iterator(); it.hasNext();) {
          String k = it.next();
          if (k.startsWith("DS2_") || k.startsWith("REX_") || k.startsWith("TU_") ||
              k.startsWith("MESA_") || k.startsWith("FD_") || k.startsWith("IR3_")) {
            Object v = extras.get(k);
            if (v != null) nativeSetenv(k, String.valueOf(v));
          }
        }
      }
    }
    // Data folders sit beside the log folder, or in the files folder when the log folder has no
    // parent, and are created before the native code starts.
    File parent = logDir.getParentFile() != null ? logDir.getParentFile() : getFilesDir();
    File userRoot = new File(parent, "user");
    File cacheRoot = new File(parent, "cache");
    File metadataRoot = new File(parent, "metadata");
    new File(parent, "dlc").mkdirs();
    GameStorage.dlcDir(this).mkdirs();
    userRoot.mkdirs();
    cacheRoot.mkdirs();
    metadataRoot.mkdirs();
    // A true result from ShaderSeed.install marks this as a first start on the boot overlay.
    if (ShaderSeed.install(this, cacheRoot) && bootOverlay != null) {
      bootOverlay.setFirstStart();
    }

    // Flags are added in this order: fixed paths, display, compatibility, language, then the debug
    // cvars last.
    java.util.ArrayList<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(
        "--game_data_root=" + gameRoot.getAbsolutePath(),
        "--user_data_root=" + userRoot.getAbsolutePath(),
        "--cache_root=" + cacheRoot.getAbsolutePath(),
        "--metadata_root=" + metadataRoot.getAbsolutePath(),
        "--log_file=" + new File(logDir, "ds2.log").getAbsolutePath(),
        "--gpu_plugin=xenos"));
    addDisplayArguments(args, renderPrefs, displayAspect());
    addCompatArguments(args, renderPrefs);
    String debugCvars = debuggable ? getIntent().getStringExtra("cvars") : null;
    addLanguageArguments(args, renderPrefs, debugCvars);
    if (debuggable && debugCvars != null) {
      // Cvars are split on whitespace, and only tokens that start with "--" are kept.
      for (String cvar : debugCvars.trim().split("\\s+")) {
        if (cvar.startsWith("--")) {
          args.add(cvar);
        }
      }
    }
    return args.toArray(new String[0]);
  }

  /**
   * Implemented in the libraries from getLibraries. A call before they load throws
   * UnsatisfiedLinkError, which deviceNote catches.
   */
  static native void nativeSetTouchInput(int left, int up, int right, int down,
                                         int sideLeftTrigger,
                                         int sideRightTrigger,
                                         int clickButtons);

  static native void nativeSetOption(String key, String value);

  static native String nativeCompanionState();

  static native String nativeCompanionPinLittleCores();

  static native boolean nativeHasConnectedController();

  static native byte[] nativeCompanionIcon(long iconId);

  static native int nativeFrameTimes(float[] out);

  static native int nativeBootProgress();
}
