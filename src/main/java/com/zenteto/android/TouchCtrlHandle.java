package com.zenteto.android;

/**
 * The pull tab on a screen edge: its edge, position, idle-retract animation, visibility and
 * hit zone. Pure math; painting and touch handling are done by the caller.
 */
final class TouchCtrlHandle {
    static final int EDGE_TOP = 0, EDGE_BOTTOM = 1, EDGE_LEFT = 2, EDGE_RIGHT = 3;
    /** Portion of the tab left in view when retracted. */
    static final float TAB_FRACTION = 1f / 3f;
    static final float TAB_LABEL_SCALE = 0.7f;
    static final float TAB_OPACITY = 0.5f;
    /** Retract the tab after this much idle time so it stops covering the game. */
    static final long HIDE_DELAY_MS = 4_000;
    /** With hide-after-start on, the tabs disappear this long after it was switched on. */
    static final long HIDE_AFTER_START_MS = 30_000;
    static final long SLIDE_MS = 200;
    /** With Hide All Controls on, the tab shows only shortly after activity. */
    private boolean hideAll;
    /** With Hide Controls on, the pull tabs disappear {@link #HIDE_AFTER_START_MS} later. */
    private boolean hideAfterStart;
    /** Time at which the tabs are gone once {@code #hideAfterStart} is on. */
    private long goneAt = Long.MAX_VALUE;

    int edge;
    private float topInset;
    /** Top clip for drawing: the top inset on the top edge, 0 elsewhere. */
    float clipTop;
    float labelRotation;
    float labelScale = 1f;
    /** While pinned the tab stays deployed and visible. */
    private boolean pinned;
    /** Whether the tab is retracting or retracted off the edge. */
    private boolean retracted;
    float opacity = 1f;
    float drawX, drawY;        // tab position
    float labelX, labelY;      // label position
    float hitLeft, hitTop, hitRight, hitBottom; // tap zone

    private long lastActivity;
    private long slideStart;
    private boolean revealed;  // set by activity; lets the tab show while hideAll is on
    private boolean enabled = true;
    private float slideFrom, slideTo; // retract progress: 0 = flush with the edge, 1 = off-screen

    void reset(long now) {
        revealed = false;
        lastActivity = now;
        retracted = false;
        // Backdating the slide start makes value() read slideTo at once, so the tab starts
        // deployed with no slide in flight.
        slideStart = now - SLIDE_MS; // start deployed with no slide in flight, then idle-retract
        slideFrom = slideTo = 0f;
    }

    /** Records activity: reveals the tab and slides it back flush with the edge. */
    void activity(long now) {
        revealed = true;
        lastActivity = now;
        slideTo(false, now);
    }

    void setPinned(boolean pinned, long now) {
        // A repeated value is a no-op, so it doesn't count as activity or restart the idle clock.
        if (this.pinned == pinned) return;
        this.pinned = pinned;
        lastActivity = now;
        if (pinned) slideTo(false, now); // deploy the tab
    }

    /** Disabling an edge slides the tab back flush with the edge and stops idle retracting. */
    void setEnabled(boolean enabled, long now) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        lastActivity = now;
        if (!enabled) slideTo(false, now);
    }

    boolean enabled() {
        return enabled;
    }

    /** "Hide All Controls": tabs hide unless there was recent activity. */
    void setHideAll(boolean value, long now) {
        if (hideAll == value) return;
        hideAll = value;
        // Toggling drops any earlier reveal, so with hideAll on the tab stays hidden until the
        // next activity.
        reset(now);
    }

    boolean hideAll() {
        return hideAll;
    }

    /** "Hide Controls": tabs disappear for good a while after this is switched on. */
    void setHideAfterStart(boolean value, long now) {
        if (hideAfterStart == value) return;
        hideAfterStart = value;
        goneAt = value ? now + HIDE_AFTER_START_MS : Long.MAX_VALUE;
    }

    boolean hideAfterStart() {
        return hideAfterStart;
    }

    /** True once the hide-after-start deadline has passed; the tabs stay out. */
    boolean gone(long now) {
        return hideAfterStart && now >= goneAt;
    }

    boolean visible(long now) {
        // Pinning overrides both the gone deadline and hideAll.
        if (pinned) return true;
        if (gone(now)) return false;
        // Under hideAll the tab shows only while revealed and within HIDE_DELAY_MS of the last
        // activity.
        return !hideAll || (revealed && (now - lastActivity) < HIDE_DELAY_MS);
    }

    boolean retracted() {
        return retracted;
    }

    /** Retract animation for this frame; idle longer than {@code #HIDE_DELAY_MS} slides
     *  the tab off the edge. */
    float progress(long now) {
        if (hideAll) return 0f; // hidden outright: no retract-slide is observable either way
        // The idle retract starts only when a frame polls progress; nothing triggers it in the
        // background.
        if (enabled && !pinned && !retracted && now - lastActivity >= HIDE_DELAY_MS) slideTo(true, now);
        return value(now);
    }

    /**
     * Milliseconds until the tab's state next changes: 0 while a slide is in flight, -1 when
     * nothing is pending. With hide-after-start on, the gone deadline also counts.
     */
    long nextWakeMs(long now) {
        if (gone(now)) return -1;
        long wake = timerWakeMs(now);
        if (!hideAfterStart || pinned) return wake;
        // Clamped to at least 1 so a deadline due now isn't read as 0, which means a slide is in
        // flight.
        long goneMs = Math.max(1, goneAt - now);
        return wake < 0 ? goneMs : Math.min(wake, goneMs);
    }

    /** {@code #nextWakeMs Wake} bound of the idle-retract clock alone. */
    private long timerWakeMs(long now) {
        if (hideAll) return pinned || !visible(now) ? -1 : Math.max(1, lastActivity + HIDE_DELAY_MS - now);
        // A slide whose endpoints match isn't animating, even inside its SLIDE_MS window.
        if (now - slideStart < SLIDE_MS && slideFrom != slideTo) return 0; // animating
        return !enabled || pinned || retracted ? -1 : Math.max(1, lastActivity + HIDE_DELAY_MS - now);
    }

    private void slideTo(boolean retract, long now) {
        // Heading to the same target again leaves the slide in flight as it is instead of
        // restarting it.
        if (retracted == retract && slideTo == (retract ? 1f : 0f)) return;
        // Starting from the current interpolated value lets a reversal mid-slide continue without
        // a jump.
        slideFrom = value(now);
        slideTo = retract ? 1f : 0f;
        slideStart = now;
        retracted = retract;
    }

    private float value(long now) {
        // Example: 50 ms into a 200 ms slide gives t = 0.25, eased = 0.0625 * 2.5 = 0.15625.
        float t = (now - slideStart) / (float) SLIDE_MS;
        if (t >= 1f) return slideTo;
        if (t <= 0f) return slideFrom;
        float eased = t * t * (3f - 2f * t); // smoothstep
        return slideFrom + (slideTo - slideFrom) * eased;
    }

    /**
     * Places the tab and label for {@code progress} 0 (flush with the nearest edge) to 1
     * (retracted, a third of the tab left in view), plus the tab's hit zone.
     */
    void layout(float x, float y, float baseTab, int w, int h, float tab, float insPx, float progress) {
        edge = nearestEdge(x, y, w, h, insPx);
        topInset = clipTop = edge == EDGE_TOP ? insPx : 0f;
        boolean horizontalEdge = edge == EDGE_TOP || edge == EDGE_BOTTOM;
        // Distance of the anchor point from its edge, moved towards the retracted positions.
        float dist = TAB_FRACTION * 2f * baseTab;
        float fromFar = edge == EDGE_TOP ? y - insPx
                : edge == EDGE_BOTTOM ? h - y
                  : edge == EDGE_LEFT ? x : w - x;
        // Linear from the pointer's own distance to the edge (progress 0) to the retracted spot
        // (progress 1).
        float tabCenterDist = fromFar + (dist - baseTab - fromFar) * progress;
        float labelDist = fromFar + (dist * 0.5f - fromFar) * progress;
        float coord = horizontalEdge ? x : y;
        drawX = horizontalEdge ? x : fromEdge(tabCenterDist, w);
        drawY = horizontalEdge ? fromEdge(tabCenterDist, h) : y;
        labelX = horizontalEdge ? x : fromEdge(labelDist, w);
        labelY = horizontalEdge ? fromEdge(labelDist, h) : y;
        labelScale = 1f + (TAB_LABEL_SCALE - 1f) * progress;
        // Side-edge labels turn up to 90 degrees as they retract, facing opposite ways on left and
        // right.
        labelRotation = horizontalEdge ? 0f : (edge == EDGE_LEFT ? 90f : -90f) * progress;
        opacity = 1f + (TAB_OPACITY - 1f) * progress;
        // The hit zone spans at least baseTab either side along the edge and at least dist deep,
        // whatever the progress.
        float pad = Math.max(baseTab, tab * 0.5f);
        float deploy = Math.max(dist, tab);
        if (horizontalEdge) {
            hitLeft = coord - pad;
            hitRight = coord + pad;
            // On the top edge the zone starts below the inset, not at y = 0.
            hitTop = edge == EDGE_TOP ? insPx : h - deploy;
            hitBottom = edge == EDGE_TOP ? insPx + deploy : h;
        } else {
            hitTop = coord - pad;
            hitBottom = coord + pad;
            hitLeft = edge == EDGE_LEFT ? 0 : w - deploy;
            hitRight = edge == EDGE_LEFT ? deploy : w;
        }
    }

    private float fromEdge(float dist, int s) {
        return edge == EDGE_TOP ? topInset + dist
                : edge == EDGE_LEFT ? dist
                  : s - dist;
    }

    boolean hitTab(float x, float y) {
        return x >= hitLeft && x <= hitRight && y >= hitTop && y <= hitBottom;
    }

    /** The edge a pointer at (x, y) is nearest: top, bottom, left, or right priority. */
    static int nearestEdge(float x, float y, int w, int h, float insPx) {
        int edge = EDGE_TOP;
        // The top distance is measured from the inset. Strict comparisons make ties go to top,
        // then bottom, then left.
        float min = y - insPx;
        if (h - y < min) {
            edge = EDGE_BOTTOM;
            min = h - y;
        }
        if (x < min) {
            edge = EDGE_LEFT;
            min = x;
        }
        if (w - x < min) edge = EDGE_RIGHT;
        return edge;
    }
}
