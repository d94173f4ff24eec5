/*
 * Draws a panel at the top right with an FPS readout and a bar graph of recent frame times,
 * re-reading the frame times from the native side on each draw. setShown starts a self-reposting
 * tick that invalidates the view every 250 ms, and hiding or detaching stops it. Each onDraw fills
 * the shared ms buffer, copies it into sorted to find the slowest frames, and reads ms in order to
 * draw the bars.
 */
package com.zenteto.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

/**
 * The frame-time graph + FPS readout, drawn over the game screen from the frame times the native
 * side records (nativeFrameTimes).
 *
 * The view never takes clicks or focus. Sampling runs only while shown, so hiding the graph costs
 * nothing.
 */
final class PerfOverlayView extends View {

    /**
     * Sizes both buffers and the graph: 240 bars across a graph 240 scaled units wide gives each
     * bar one unit.
     */
    private static final int MAX = 240;
    private static final long PERIOD_MS = 250;

    /**
     * Filled by nativeFrameTimes on every draw; the code treats the last of the n entries as the
     * newest frame.
     */
    private final float[] ms = new float[MAX];
    /**
     * Scratch copy for sorting, so ms keeps its time order for the bars.
     */
    private final float[] sorted = new float[MAX];
    private final Paint panel = new Paint();
    private final Paint graphBack = new Paint();
    private final Paint gridLine = new Paint();
    private final Paint bar = new Paint();
    private final Paint fpsText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint detailText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Guards against a tick that was already queued when sampling stopped, so it does not
            // repost.
            if (!running) return;
            invalidate();
            postDelayed(this, PERIOD_MS);
        }
    };

    PerfOverlayView(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        setWillNotDraw(false);
        panel.setColor(Color.argb(166, 15, 15, 15));
        graphBack.setColor(Color.argb(90, 0, 0, 0));
        gridLine.setColor(Color.argb(60, 255, 255, 255));
        fpsText.setTypeface(Typeface.DEFAULT_BOLD);
        detailText.setColor(Color.rgb(170, 170, 170));
    }

    /** Show and start sampling, or hide and stop it. */
    void setShown(boolean shown) {
        // Returning on an unchanged state keeps a second call from posting a second tick chain.
        if (shown == running) return;
        running = shown;
        setVisibility(shown ? VISIBLE : GONE);
        // Removing before posting leaves at most one pending tick.
        removeCallbacks(tick);
        if (shown) post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        // Clears running as well, so a tick that is already running cannot repost after detach.
        running = false;
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        final int total;
        try {
            total = RuntimeActivity.nativeFrameTimes(ms);
        } catch (UnsatisfiedLinkError e) {
            return; // native lib not loaded yet
        }
        // A count below 2 gives nothing to plot, so nothing is drawn.
        if (total < 2) return;
        final int n = Math.min(total, MAX);

        // FPS over the last ~500 ms.
        double sumMs = 0;
        int recentFrames = 0;
        // Walks back from the newest frame until about 500 ms is covered; thirty 16.7 ms frames
        // sum to 501 ms, giving 30 × 1000 / 501 ≈ 59.9 FPS.
        for (int i = n - 1; i >= 0 && sumMs < 500.0; i--) {
            sumMs += ms[i];
            recentFrames++;
        }
        final double fps = sumMs > 0.0 ? recentFrames * 1000.0 / sumMs : 0.0;
        // Worst frame over the whole window, and a 1% low.
        float maxFrame = 0;
        for (int i = 0; i < n; i++) maxFrame = Math.max(maxFrame, ms[i]);
        System.arraycopy(ms, 0, sorted, 0, n);
        Arrays.sort(sorted, 0, n);
        // Takes the slowest 1% of frames, and at least one: 240 frames give 2, and anything under
        // 200 gives 1.
        final int pct = Math.max(1, n / 100);
        double pctSum = 0;
        for (int i = 0; i < pct; i++) pctSum += sorted[n - 1 - i];
        // Slowest frames of 40 and 60 ms give 2 × 1000 / 100 = 20.
        final double pctFps = pctSum > 0.0 ? pct * 1000.0 / pctSum : 0.0;

        // Scales sizes against a 1080 px height, never shrinking below 1×.
        final float s = Math.max(1f, getHeight() / 1080f);
        final float pad = 8f * s;
        final float gw = 240f * s;
        final float gh = 56f * s;
        fpsText.setTextSize(17f * s);
        detailText.setTextSize(15f * s);
        final String fpsStr = String.format(Locale.ROOT, "%.0f FPS", fps);
        final String detail = String.format(Locale.ROOT, "  %.1f ms  1%% low %.0f  max %.0f ms",
                recentFrames > 0 ? sumMs / recentFrames : 0.0, pctFps, maxFrame);
        // The panel is as wide as the graph or the text line, whichever is longer.
        final float textW = Math.max(gw, fpsText.measureText(fpsStr) + detailText.measureText(detail));
        final float panelW = textW + 2f * pad;
        final float lineH = fpsText.getFontSpacing();
        final float gap = 4f * s;
        final float panelH = pad + lineH + gap + gh + pad;
        final float left = getWidth() - 12f * s - panelW;
        final float top = 12f * s;
        rect.set(left, top, left + panelW, top + panelH);
        canvas.drawRoundRect(rect, 6f * s, 6f * s, panel);

        // Green at 55 FPS and above, yellow from 28, and red below that.
        fpsText.setColor(fps >= 55 ? Color.rgb(120, 230, 120)
                : fps >= 28 ? Color.rgb(240, 220, 110) : Color.rgb(250, 110, 100));
        // ascent() is negative, so subtracting it puts the glyph tops at the padding.
        final float textY = top + pad - fpsText.ascent();
        final float textX = left + pad;
        canvas.drawText(fpsStr, textX, textY, fpsText);
        canvas.drawText(detail, textX + fpsText.measureText(fpsStr), textY, detailText);

        final float gx = textX;
        final float gy = top + pad + lineH + gap;
        final float gRight = gx + gw;
        final float gBottom = gy + gh;
        canvas.drawRect(gx, gy, gRight, gBottom, graphBack);

        // Scale to the worst visible frame (so spikes never clip the top), floored at 50 ms.
        // Grid lines sit at the 16.7/33.3 ms marks under the bars.
        final float maxMs = Math.max(50f, maxFrame * 1.1f);
        for (float tick : new float[] {16.7f, 33.3f}) {
            // Clamping keeps each line inside the graph, though maxMs is never below 50.
            final float ly = gBottom - (Math.min(tick, maxMs) / maxMs) * gh;
            canvas.drawLine(gx, ly, gRight, ly, gridLine);
        }
        // Right-align frames so "now" is at the right edge even while the buffer is filling.
        final float barW = gw / MAX;
        // With n = 100, the first bar lands in slot 140 and the newest in slot 239.
        final int firstSlot = MAX - n;
        for (int i = 0; i < n; i++) {
            final float f = ms[i];
            bar.setColor(f <= 17.5f ? Color.argb(220, 120, 230, 120)
                    : f <= 34.5f ? Color.argb(220, 240, 220, 110) : Color.argb(230, 250, 110, 100));
            final float x = gx + (firstSlot + i) * barW;
            final float h = (Math.min(f, maxMs) / maxMs) * gh;
            // Leaves a 0.5 px gap between bars but keeps each bar at least 1 px wide.
            canvas.drawRect(x, gBottom - h, x + Math.max(1f, barW - 0.5f), gBottom, bar);
        }
    }
}
