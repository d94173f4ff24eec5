/*
 * Builds a scrolling settings dialog in code and keeps each control tied to a key in
 * RuntimeActivity.renderPrefs. show() runs the section builders in screen order; each one adds
 * views through the text, hint, button, page, toggle, choice and slider helpers, which append to
 * whatever layout the into field currently points at. Each toggle and choice stores its pick, runs
 * an optional live callback for settings the running game can take at once, and then calls
 * changed(). changed() shows the next-start note while the stored prefs differ from the state the
 * game started with, and closing the dialog offers a restart in that case.
 */
package com.zenteto.android;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The CTRL settings dialog, opened from the touch controls while the game runs. Every choice is
 * written to RuntimeActivity.renderPrefs at once under the key the launch code reads; the ones the
 * running game can take are handed to it at once as well, the rest wait for the next start, which
 * a note in the dialog and a restart offer on closing point out.
 */
final class CtrlSettings {
    /** The souls one tap of the add-souls cheat hands the game. */
    static final String SOULS = "10000";

    private final RuntimeActivity activity;
    private final TouchControlsView controls;
    private final SharedPreferences prefs;
    private final LinearLayout content;
    private final TextView nextStartNote;
    /**
     * Null until show() creates the dialog; page buttons dismiss it, and they can only be clicked
     * after it exists.
     */
    private AlertDialog dialog;
    /** Where the view helpers below add: content, or the hidden GPU compatibility part. */
    private LinearLayout into;
    /** Kept for "Use recommended", which checks its values in them. */
    private RadioGroup heights;
    private RadioGroup frameRates;

    CtrlSettings(RuntimeActivity activity, TouchControlsView controls) {
        this.activity = activity;
        this.controls = controls;
        prefs = RuntimeActivity.renderPrefs(activity);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        into = content;
        // Created here, before any section, so the note is the first child of content and sits
        // above every section.
        nextStartNote = text(activity.getString(R.string.touch_next_start_note), false);
        nextStartNote.setTextColor(android.graphics.Color.rgb(255, 196, 80));
    }

    /**
     * Sections appear in the order called here. changed() runs once after they are all built, to
     * set the note for the prefs as they stand when the dialog opens.
     */
    void show() {
        gameSection();
        imageSection();
        performanceSection();
        controlsSection();
        heading(R.string.touch_section_pad);
        page(R.string.touch_pad_remap, () -> PadRemap.show(activity));
        languageSection();
        secondScreenSection();
        cheatsSection();
        compatSection();
        troubleshootingSection();
        changed();

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // Apply and cancel (back or tapping outside) both end in closed(); a page button uses
        // dismiss(), which does not fire the cancel listener, so leaving through a page makes no
        // restart offer.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.touch_settings_title))
                .setView(scroll)
                .setPositiveButton(activity.getString(R.string.touch_apply), (d, w) -> closed())
                .setOnCancelListener(d -> closed())
                .create();
        dialog.show();
    }

    private void gameSection() {
        heading(R.string.touch_section_game);
        page(R.string.touch_game_folder, activity::openGameFolderPage);
        // With no installed driver selected, the label names the system driver.
        GpuDriverStore.Installed driver = GpuDriverStore.selectedDriver(activity);
        String name = driver != null ? driver.metadata.name
                : activity.getString(R.string.touch_gpu_driver_system);
        page(activity.getString(R.string.touch_gpu_driver, name), activity::openGpuDriverPage);
        page(R.string.touch_save_backups, activity::openSaveBackupsPage);
        page(R.string.exit_game, activity::confirmExit);
    }

    private void imageSection() {
        heading(R.string.touch_section_image);
        text(activity.getString(R.string.touch_resolution), false);
        int[] heightLabels = {R.string.touch_resolution_360, R.string.touch_resolution_432,
            R.string.touch_resolution_540, R.string.touch_resolution_720,
            R.string.touch_resolution_1080, R.string.touch_resolution_1440};
        // Kept in a field so "Use recommended" can check a height in it later.
        heights = choice(heightLabels, RuntimeActivity.RENDER_HEIGHTS,
                prefs.getString("render_height", RuntimeActivity.DEFAULT_RENDER_HEIGHT),
                value -> prefs.edit().putString("render_height", value).apply());
        toggle(R.string.touch_fsr, R.string.touch_fsr_help, "fsr", false, null);

        // wideWidth reads "wide" from the prefs (getBoolean, its only call); asked with it on, a 0
        // at every offered height means this display is no wider than 16:9 and wide can't apply.
        SharedPreferences wideOn = (SharedPreferences) java.lang.reflect.Proxy.newProxyInstance(
                SharedPreferences.class.getClassLoader(), new Class<?>[] {SharedPreferences.class},
                (proxy, method, args) -> true);
        float aspect = activity.displayAspect();
        boolean wideUsable = false;
        for (String height : RuntimeActivity.RENDER_HEIGHTS) {
            // True as soon as any offered height gives a nonzero wide width; the proxy's handler
            // answers Boolean true to every call, so the stored "wide" value plays no part in this
            // probe.
            wideUsable |= RuntimeActivity.wideWidth(wideOn, Integer.parseInt(height), aspect) != 0;
        }
        Switch wide = toggle(wideUsable ? R.string.touch_wide : R.string.touch_wide_na,
                R.string.touch_wide_help, "wide", false, null);
        // A disabled switch still shows the stored value; it just cannot be flipped on a display
        // where wide has no effect.
        wide.setEnabled(wideUsable);

        toggle(R.string.touch_aniso, R.string.touch_aniso_help, "aniso", true, null);
        if (RuntimeActivity.SHOW_AA) {
            text(activity.getString(R.string.touch_aa), false);
            choice(new int[] {R.string.touch_aa_off, R.string.touch_aa_fxaa,
                    R.string.touch_aa_fxaa_strong}, new String[] {"off", "fxaa", "fxaa_extreme"},
                    prefs.getString("aa", "off"), value -> prefs.edit().putString("aa", value).apply());
        }
        toggle(R.string.touch_depth_of_field, R.string.touch_depth_of_field_help, "dof", false,
                null);
    }

    private void performanceSection() {
        heading(R.string.touch_section_performance);
        text(activity.getString(R.string.touch_frame_rate), false);
        // The fourth choice is 60 on a 120 Hz panel; each is stored as fps plus panel120.
        String fps = prefs.getString("fps", RuntimeActivity.DEFAULT_FPS);
        // For example fps "60" with panel120 on shows "60+", while fps "40" shows "40" whatever
        // panel120 holds.
        String current = "60".equals(fps) && prefs.getBoolean("panel120", false) ? "60+" : fps;
        // The first two characters give the fps ("60+" gives "60") and a trailing '+' gives the
        // 120 Hz flag; both go to applyFrameRate together.
        frameRates = choice(new int[] {R.string.touch_fps_30, R.string.touch_fps_40,
                R.string.touch_fps_60, R.string.touch_fps_60_smooth},
                new String[] {"30", "40", "60", "60+"}, current,
                value -> activity.applyFrameRate(value.substring(0, 2), value.endsWith("+")));
        hint(R.string.touch_fps_60_smooth_help);
        toggle(R.string.touch_prime_core, R.string.touch_prime_core_help, "prime",
                RuntimeActivity.DEFAULT_PRIME, null);
        toggle(R.string.touch_perf_overlay, R.string.touch_perf_overlay_help, "overlay", false,
                activity::setPerfOverlay);

        DeviceProfile.Profile profile = DeviceProfile.current();
        text(activity.getString(R.string.touch_recommended, profile.gpu, profile.renderHeight,
                profile.fps), false);
        button(R.string.touch_use_recommended, () -> {
            // Checking the choices runs their listeners, which store and apply the values.
            check(heights, profile.renderHeight);
            check(frameRates, profile.fps);
            Toast.makeText(activity, activity.getString(R.string.touch_recommended_set),
                    Toast.LENGTH_SHORT).show();
        });
    }

    private void controlsSection() {
        heading(R.string.touch_section_controls);
        text(activity.getString(R.string.touch_group_on_screen), true);
        // The state passed in is ignored: toggle stores the key before calling live, so the
        // controls can read the new value from prefs.
        Consumer<Boolean> touch = on -> controls.settingsChanged();
        toggle(R.string.touch_show_controls, 0, "touch_show", true, touch);
        // Size runs 50 to 150 percent with 100 by default; opacity below runs 10 to 100 with 60.
        slider(R.string.touch_control_size, "touch_size", 100, 50, 150,
                value -> controls.settingsChanged());
        slider(R.string.touch_opacity, "touch_opacity", 60, 10, 100,
                value -> controls.settingsChanged());
        choice(new int[] {R.string.touch_ctrl_tab, R.string.touch_ctrl_always,
                R.string.touch_ctrl_button, R.string.touch_ctrl_removed},
                new String[] {"tab", "always", "button", "removed"},
                prefs.getString("ctrl_mode", "tab"), value -> {
                    // Stored before notifying, so the controls see the new mode when they react.
                    prefs.edit().putString("ctrl_mode", value).apply();
                    controls.settingsChanged();
                });
        toggle(R.string.touch_look_drag, R.string.touch_look_drag_help, "look_drag", true, touch);
        slider(R.string.touch_look_speed, "look_speed", 100, 50, 200,
                value -> controls.settingsChanged());
        page(R.string.touch_edit_layout, controls::editLayout);
    }

    private void languageSection() {
        heading(R.string.touch_section_language);
        // Cloned so replacing entry 0 with the device-language label leaves the shared array
        // untouched.
        String[] labels = RuntimeActivity.LANGUAGE_NAMES.clone();
        labels[0] = activity.getString(R.string.touch_language_device,
                RuntimeActivity.languageName(RuntimeActivity.deviceLanguageId()));
        choice(labels, RuntimeActivity.LANGUAGE_IDS,
                prefs.getString("language", RuntimeActivity.DEFAULT_LANGUAGE),
                value -> prefs.edit().putString("language", value).apply());
    }

    private void secondScreenSection() {
        heading(R.string.touch_section_second_screen);
        // A two-slot array lets the shared callback reach switches created after it; it only runs
        // on a change, by which time both slots are filled.
        Switch[] both = new Switch[2];
        // applyCompanionSetting stores both keys, so it is handed both switches' states.
        Consumer<Boolean> apply = on -> activity.applyCompanionSetting(both[0].isChecked(),
                both[1].isChecked());
        both[0] = toggle(R.string.touch_companion, R.string.touch_companion_help, "companion",
                false, apply);
        both[1] = toggle(R.string.touch_companion_hide, R.string.touch_companion_hide_help,
                "companion_hide", false, apply);
    }

    private void cheatsSection() {
        heading(R.string.touch_section_cheats);
        // The state passed in is ignored; the whole cheat list is rebuilt from prefs, which
        // already hold the switch's new value.
        Consumer<Boolean> live = on -> RuntimeActivity.nativeSetOption("cheats", cheats(prefs));
        toggle(R.string.touch_cheat_hp, 0, "cheat_hp", false, live);
        toggle(R.string.touch_cheat_stamina, 0, "cheat_stamina", false, live);
        toggle(R.string.touch_cheat_wear, 0, "cheat_wear", false, live);
        button(activity.getString(R.string.touch_cheat_add_souls, SOULS), () -> {
            // Each tap sends another SOULS to the game; nothing is stored in prefs.
            RuntimeActivity.nativeSetOption("add_souls", SOULS);
            Toast.makeText(activity, activity.getString(R.string.touch_cheat_souls_added, SOULS),
                    Toast.LENGTH_SHORT).show();
        });
    }

    /** The same text getArguments puts in DS2_CHEATS, e.g. "hp,wear,". */
    private static String cheats(SharedPreferences prefs) {
        // Appends in a fixed order with a trailing comma each, so stamina and wear on give
        // "stamina,wear," and none on gives the empty string.
        StringBuilder cheats = new StringBuilder();
        if (prefs.getBoolean("cheat_hp", false)) cheats.append("hp,");
        if (prefs.getBoolean("cheat_stamina", false)) cheats.append("stamina,");
        if (prefs.getBoolean("cheat_wear", false)) cheats.append("wear,");
        return cheats.toString();
    }

    private void compatSection() {
        heading(R.string.touch_section_compat);
        // The options stay hidden until Advanced is tapped.
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setVisibility(View.GONE);
        // Built with no click action so the listener below can refer to the button itself and hide
        // it when it opens the section.
        Button advanced = button(R.string.touch_advanced, null);
        advanced.setOnClickListener(v -> {
            advanced.setVisibility(View.GONE);
            section.setVisibility(View.VISIBLE);
        });
        // Added right after the Advanced button, so the revealed options sit where the button was.
        content.addView(section);
        into = section;
        hint(R.string.touch_compat_help);
        toggle(R.string.touch_compat_shortcuts, R.string.touch_compat_shortcuts_help,
                "compat_shortcuts", false, null);
        toggle(R.string.touch_compat_shader, R.string.touch_compat_shader_help, "compat_shader",
                false, null);
        toggle(R.string.touch_compat_decode_bc, R.string.touch_compat_decode_bc_help,
                "compat_decode_bc", false, null);
        toggle(R.string.touch_compat_hdr, R.string.touch_compat_hdr_help, "compat_hdr_r11g11b10",
                false, null);
        toggle(R.string.touch_compat_gpl, R.string.touch_compat_gpl_help, "compat_gpl", false,
                null);
        toggle(R.string.touch_compat_dynrender, R.string.touch_compat_dynrender_help,
                "compat_dynrender", false, null);

        text(activity.getString(R.string.touch_compat_tu_mode), false);
        // getArguments adds sysmem by itself when the mode is "" and this Turnip needs it.
        GpuDriverStore.Installed driver = GpuDriverStore.selectedDriver(activity);
        // Only decides the wording of the automatic choice; the stored value for it stays "" in
        // both cases.
        boolean autoSysmem = driver != null && GpuDriverStore.isTurnip(driver)
                && GpuDriverStore.needsTurnipSysmem(GpuDriverStore.gpuModel(), driver.metadata);
        choice(new int[] {autoSysmem ? R.string.touch_compat_tu_auto_sysmem
                : R.string.touch_compat_tu_auto, R.string.touch_compat_tu_sysmem,
                R.string.touch_compat_tu_gmem}, new String[] {"", "sysmem", "gmem"},
                prefs.getString("compat_tu_mode", ""),
                value -> prefs.edit().putString("compat_tu_mode", value).apply());
        toggle(R.string.touch_compat_tu_noubwc, 0, "compat_tu_noubwc", false, null);
        toggle(R.string.touch_compat_tu_reserve, 0, "compat_tu_reserve", false, null);
        // addCompatArguments passes these only on Mali.
        if (GpuDriverStore.vendor() == GpuDriverStore.Vendor.MALI) {
            toggle(R.string.touch_mali_relaxed_interpolators,
                    R.string.touch_mali_relaxed_interpolators_help,
                    RuntimeActivity.MALI_RELAXED_INTERPOLATORS, false, null);
            toggle(R.string.touch_mali_no_robust, R.string.touch_mali_no_robust_help,
                    RuntimeActivity.MALI_NO_ROBUST, false, null);
        }
        // Without this reset the troubleshooting section would be added inside the hidden part.
        into = content;
    }

    private void troubleshootingSection() {
        heading(R.string.touch_section_troubleshooting);
        toggle(R.string.touch_debug_log, R.string.touch_debug_log_help, "debug_log",
                RuntimeActivity.DEFAULT_DEBUG_LOG, null);
        button(R.string.touch_frame_capture, () -> {
            // A one-shot request to the running game; nothing is stored, so it never affects the
            // next-start note.
            RuntimeActivity.nativeSetOption("frame_capture", "1");
            Toast.makeText(activity, activity.getString(R.string.frame_capture_started),
                    Toast.LENGTH_SHORT).show();
        });
        hint(R.string.touch_frame_capture_help);
        page(R.string.touch_save_logs, activity::startLogExport);
        page(R.string.touch_report_problem, () -> ProblemReport.show(activity));
    }

    /** Shows the note while a stored choice waits for the next start. */
    private void changed() {
        nextStartNote.setVisibility(restartNeeded() ? View.VISIBLE : View.GONE);
    }

    private boolean restartNeeded() {
        // Compares what the stored prefs would start with against what the running game started
        // with, so reverting a choice hides the note again.
        return !RuntimeActivity.nextStartState(prefs).equals(controls.startState());
    }

    private void closed() {
        // Runs on Apply and on cancel alike; when nothing waits for a restart, closing does
        // nothing more.
        if (restartNeeded()) activity.offerRestart();
    }

    // The views, in the manner of PadRemap and SaveBackups.Page.

    private int dp(float dip) {
        // Rounds to whole pixels; for example 20 dp at density 2.75 gives 55 px.
        return Math.round(dip * activity.getResources().getDisplayMetrics().density);
    }

    private void heading(int label) {
        // Builds a bold text line through text() and then enlarges it from 16 to 18 sp, with more
        // room above to set sections apart.
        TextView view = text(activity.getString(label), true);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setPadding(0, dp(16), 0, dp(4));
    }

    private TextView text(String value, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, bold ? 16 : 14);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(8), 0, dp(2));
        into.addView(view);
        return view;
    }

    private void hint(int value) {
        TextView view = new TextView(activity);
        view.setText(activity.getString(value));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        view.setAlpha(0.7f);
        view.setPadding(0, dp(2), 0, dp(4));
        into.addView(view);
    }

    private Button button(int label, Runnable click) {
        return button(activity.getString(label), click);
    }

    private Button button(String label, Runnable click) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        if (click != null) button.setOnClickListener(v -> click.run());
        // Wrap-content width keeps buttons at their label's size instead of stretching across the
        // vertical list.
        into.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /** A button that opens another page: the settings close first. */
    private void page(int label, Runnable open) {
        page(activity.getString(label), open);
    }

    private void page(String label, Runnable open) {
        button(label, () -> {
            // The settings are dismissed before the page opens, so the page is not shown beneath
            // them.
            dialog.dismiss();
            open.run();
        });
    }

    /** A switch stored under key; live, when given, hands the new state on at once. */
    private Switch toggle(int label, int help, String key, boolean fallback,
                          Consumer<Boolean> live) {
        Switch view = new Switch(activity);
        view.setText(activity.getString(label));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The stored state is set before the listener is attached, so building the switch writes
        // nothing and calls no live callback.
        view.setChecked(prefs.getBoolean(key, fallback));
        view.setPadding(0, dp(6), 0, dp(2));
        view.setOnCheckedChangeListener((button, on) -> {
            prefs.edit().putBoolean(key, on).apply();
            if (live != null) live.accept(on);
            changed();
        });
        into.addView(view);
        if (help != 0) hint(help);
        return view;
    }

    private RadioGroup choice(int[] labels, String[] values, String selected,
                              Consumer<String> store) {
        String[] texts = new String[labels.length];
        // Labels are resolved in the same order as values; the loop below walks values, so labels
        // must be at least as long.
        for (int i = 0; i < labels.length; ++i) texts[i] = activity.getString(labels[i]);
        return choice(texts, values, selected, store);
    }

    /** One radio button per value; the selected one is checked, a pick is stored at once. */
    private RadioGroup choice(String[] labels, String[] values, String selected,
                              Consumer<String> store) {
        RadioGroup group = new RadioGroup(activity);
        for (int i = 0; i < values.length; ++i) {
            RadioButton option = new RadioButton(activity);
            option.setText(labels[i]);
            option.setTag(values[i]);
            // RadioGroup tells its buttons apart by their ids.
            option.setId(View.generateViewId());
            group.addView(option);
            // The initial check is made before the listener is attached, so it stores nothing; a
            // stored value matching no option leaves every button unchecked.
            if (values[i].equals(selected)) group.check(option.getId());
        }
        group.setOnCheckedChangeListener((g, id) -> {
            RadioButton option = g.findViewById(id);
            // No button is found when the group reports no checked id, as after the check is
            // cleared; such a change is ignored.
            if (option == null) return;
            store.accept((String) option.getTag());
            changed();
        });
        into.addView(group);
        return group;
    }

    private static void check(RadioGroup group, String value) {
        // Matches the tag with equals, so the value must be one of the strings given to choice().
        View option = group.findViewWithTag(value);
        if (option != null) group.check(option.getId());
    }

    /** A labelled slider over min..max percent, stored under key as it moves. */
    private void slider(int label, String key, int fallback, int min, int max,
                        IntConsumer live) {
        // The caption is added before the bar so it sits above it; its text is filled in once the
        // bar has its value.
        TextView caption = text("", false);
        String name = activity.getString(label);
        SeekBar bar = new SeekBar(activity);
        bar.setMin(min);
        bar.setMax(max);
        // SeekBar keeps progress within min..max, so a stored 170 for control size shows and
        // reports 150.
        bar.setProgress(prefs.getInt(key, fallback));
        caption.setText(name + ": " + bar.getProgress() + "%");
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
                caption.setText(name + ": " + value + "%");
                prefs.edit().putInt(key, value).apply();
                // Called on every move, after the value is stored; each caller of slider passes a
                // callback.
                live.accept(value);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        into.addView(bar);
    }
}
