package com.zenteto.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Boot-time overlay: a spinner and a loading title on black, shown while the game starts up.
 *
 * <p>A hint appears right away when this is a first start (shader loading), otherwise only once
 * the start takes longer than {@link #SLOW_HINT_MS}. The overlay fades out and removes itself once
 * the native boot progress reports 2 or more.
 */
final class BootOverlay extends FrameLayout {
    /**
     * Each poll reads the native boot progress and updates the hint, so the overlay reacts within
     * a quarter second.
     */
    private static final long POLL_MS = 250;
    /** Past this without the first-start hint, explain that the start can take longer. */
    private static final long SLOW_HINT_MS = 8_000;
    private static final long FADE_MS = 300;
    private static final int GOLD = 0xFFE9C46A;

    private final TextView title;
    private final TextView hint;
    /**
     * Volatile so that a setFirstStart call from another thread is seen by the next poll on the UI
     * thread.
     */
    private volatile boolean firstStart;
    private final long started = SystemClock.uptimeMillis();
    /**
     * Set when the fade starts or on detach, so later polls stop and the fade runs only once.
     */
    private boolean gone;

    BootOverlay(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setClickable(false); // taps fall through to the views below

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(32);
        column.setPadding(dp(48), pad, dp(48), pad);

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
        column.addView(spinner, new LinearLayout.LayoutParams(dp(56), dp(56)));

        title = new TextView(context);
        title.setText("Loading…");
        title.setTextColor(0xFFF0DC6E);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(18), 0, 0);
        column.addView(title, fullWidth());

        hint = new TextView(context);
        hint.setTextColor(0xFFB9B2A8);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(12), 0, 0);
        hint.setVisibility(GONE);
        column.addView(hint, fullWidth());

        addView(column, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The first poll runs one interval after construction and then reposts itself until gone
        // is set.
        postDelayed(this::poll, POLL_MS);
    }

    /** Switches the hint to the first-start wording (shader loading). */
    void setFirstStart() {
        firstStart = true;
    }

    private void poll() {
        if (gone) return;
        int progress = 0;
        try {
            progress = RuntimeActivity.nativeBootProgress();
        } catch (UnsatisfiedLinkError ignored) {
            // native library not available: treat as no progress
        }
        // A progress of 2 or more ends the overlay: it fades for FADE_MS, then removes itself from
        // its parent.
        if (progress >= 2) {
            gone = true;
            animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
                // The overlay may already have been detached during the fade, so removal only
                // happens while it still has a ViewGroup parent.
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(this);
                }
            }).start();
            return;
        }
        // Uptime does not advance in deep sleep, so time asleep does not count toward
        // SLOW_HINT_MS.
        long elapsed = SystemClock.uptimeMillis() - started;
        // The hint is set only once. If the slow-start wording is already visible, a later
        // setFirstStart does not replace it.
        if (firstStart && hint.getVisibility() != VISIBLE) {
            hint.setText("First start after installing or updating: loading the game's shaders."
                    + " This takes about a minute; later starts are quick.");
            hint.setVisibility(VISIBLE);
        } else if (!firstStart && elapsed > SLOW_HINT_MS && hint.getVisibility() != VISIBLE) {
            hint.setText("The first start after installing, an update or a GPU driver change"
                    + " takes longer.");
            hint.setVisibility(VISIBLE);
        }
        postDelayed(this::poll, POLL_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        gone = true; // stops the self-posting poll loop
        super.onDetachedFromWindow();
    }

    private static LinearLayout.LayoutParams fullWidth() {
        return new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Rounds to whole pixels; at density 2.625, dp(48) is 126 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
