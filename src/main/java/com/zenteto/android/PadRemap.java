/*
 * Builds a dialog that lets the user assign each of twelve gamepad buttons to another button or to
 * none, and saves the result. parse() turns the stored setting into an index map, and show()
 * builds one spinner per button, preselected from that map, plus swap and reset shortcuts. The
 * Apply handler reads the spinners back, format()s them, stores the line in preferences and passes
 * it to the native runtime. Spinner positions, IDS indices and map values all share one numbering,
 * with NONE as the extra last option.
 */
package com.zenteto.android;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Gamepad button remapping dialog. The mapping is stored in the "pad_map"
 * preference as one comma-separated line of target button ids ("none" for
 * an unmapped button), empty for the identity mapping.
 */
final class PadRemap {
    /**
     * This order fixes each button's position in the setting line and in LABELS, so reordering
     * changes the meaning of stored mappings.
     */
    static final String[] IDS = {"a", "b", "x", "y", "lb", "rb", "lt", "rt",
        "back", "start", "l3", "r3"};
    private static final String[] LABELS = {"A", "B", "X", "Y", "LB", "RB",
        "LT", "RT", "Back", "Start", "L3", "R3"};
    /**
     * One past the last button (12); it is both the unmapped value and the index of the extra
     * "none" spinner option.
     */
    private static final int NONE = IDS.length;

    private PadRemap() {}

    static String setting(SharedPreferences prefs) {
        return prefs.getString("pad_map", "");
    }

    /** Entry i is the button that pad button i acts as, or NONE. Identity
     *  map by default; unknown ids keep identity. */
    private static int[] parse(String setting) {
        int[] map = new int[IDS.length];
        for (int i = 0; i < map.length; ++i) map[i] = i;
        // Limit -1 keeps empty trailing parts; they count as unknown ids.
        String[] parts =
            setting == null || setting.isEmpty() ? new String[0]
                : setting.split(",", -1);
        // Extra parts are ignored and missing ones keep identity; for example, "b,a" maps A to B
        // and B to A and leaves the rest unchanged.
        for (int i = 0; i < Math.min(parts.length, map.length); ++i) {
            int target = Arrays.asList(IDS).indexOf(parts[i]);
            // An unrecognized id keeps the button on itself rather than unmapping it.
            if (target < 0) target = "none".equals(parts[i]) ? NONE : i;
            map[i] = target;
        }
        return map;
    }

    private static String format(int[] map) {
        StringBuilder out = new StringBuilder();
        boolean identity = true;
        // All twelve ids are always written, e.g. swapping only A and B gives
        // b,a,x,y,lb,rb,lt,rt,back,start,l3,r3, while an identity map becomes the empty string.
        for (int i = 0; i < map.length; ++i) {
            if (i > 0) out.append(',');
            out.append(map[i] == NONE ? "none" : IDS[map[i]]);
            identity &= map[i] == i;
        }
        return identity ? "" : out.toString();
    }

    static void show(RuntimeActivity activity) {
        SharedPreferences prefs = RuntimeActivity.renderPrefs(activity);
        int[] map = parse(setting(prefs));
        // Sizes are given in dp and scaled by the display density.
        float dp = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(20 * dp);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, Math.round(8 * dp), pad, 0);
        TextView help = new TextView(activity);
        help.setText(activity.getString(R.string.pad_remap_help));
        help.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 13);
        help.setAlpha(0.7f);
        content.addView(help);
        // The shortcut lambdas capture this array and read it on click, after the loop below has
        // filled it.
        Spinner[] spinners = new Spinner[IDS.length];
        LinearLayout convenience = new LinearLayout(activity);
        convenience.setOrientation(LinearLayout.HORIZONTAL);
        Button swapAB = new Button(activity);
        swapAB.setText(activity.getString(R.string.pad_remap_swap_ab));
        swapAB.setAllCaps(false);
        // Indices 0 and 1 are A and B.
        swapAB.setOnClickListener(v -> swap(spinners, 0, 1));
        Button swapShoulders = new Button(activity);
        swapShoulders.setText(activity.getString(R.string.pad_remap_swap_shoulders));
        swapShoulders.setAllCaps(false);
        swapShoulders.setOnClickListener(v -> {
            // 4 with 6 and 5 with 7 exchange LB with LT and RB with RT.
            swap(spinners, 4, 6);
            swap(spinners, 5, 7);
        });
        convenience.addView(swapAB);
        convenience.addView(swapShoulders);
        content.addView(convenience);
        // The labels plus one "none" entry at NONE, so an option index equals a target index.
        String[] options = new String[LABELS.length + 1];
        System.arraycopy(LABELS, 0, options, 0, LABELS.length);
        options[NONE] = activity.getString(R.string.pad_remap_none);
        for (int i = 0; i < IDS.length; ++i) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            TextView label = new TextView(activity);
            label.setText(activity.getString(R.string.pad_remap_row, LABELS[i]));
            label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
            row.addView(label, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Spinner spinner = new Spinner(activity);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, options);
            adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Works because spinner positions and map values share the same numbering.
            spinner.setSelection(map[i]);
            row.addView(spinner, new LinearLayout.LayoutParams(
                Math.round(140 * dp),
                LinearLayout.LayoutParams.WRAP_CONTENT));
            content.addView(row);
            spinners[i] = spinner;
        }
        ScrollView host = new ScrollView(activity);
        host.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.pad_remap_title))
            .setView(host)
            .setPositiveButton(activity.getString(R.string.touch_apply),
                (d, w) -> {
                    // Spinner positions are read back directly as map entries; the last option
                    // yields NONE.
                    int[] applied = new int[IDS.length];
                    for (int i = 0; i < applied.length; ++i) {
                        applied[i] = spinners[i].getSelectedItemPosition();
                    }
                    String value = format(applied);
                    // Saved for later launches and passed to the running native side at once.
                    prefs.edit().putString("pad_map", value).apply();
                    RuntimeActivity.nativeSetOption("pad_map", value);
                })
            .setNeutralButton(activity.getString(R.string.pad_remap_reset),
                null)
            .setNegativeButton(activity.getString(R.string.touch_cancel),
                null)
            .create();
        // The Reset button must not dismiss the dialog – its click is
        // replaced after show to reset the spinners to identity.
        dialog.setOnShowListener(d -> dialog.getButton(
            AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                for (int i = 0; i < IDS.length; ++i) {
                    spinners[i].setSelection(i);
                }
            }));
        dialog.show();
    }

    private static void swap(Spinner[] spinners, int a, int b) {
        // Exchanges the two selections; the saved setting changes only when Apply is pressed.
        int first = spinners[a].getSelectedItemPosition();
        spinners[a].setSelection(spinners[b].getSelectedItemPosition());
        spinners[b].setSelection(first);
    }
}
