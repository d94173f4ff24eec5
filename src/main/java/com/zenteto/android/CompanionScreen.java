package com.zenteto.android;

import android.app.Presentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The companion panel: the player's status on a second (presentation) display while the
 * "companion" setting is on. A drawing thread renders it about 10 times a second while the game is
 * resumed; with "companion_hide" the panel is also taken down while the game is paused.
 * <p>
 * {@code nativeCompanionState()} answers one line of {@code key=value} pairs separated by ';'
 * (values hold no ';'), read only by {@link Status#parse}:
 * <pre>
 * loaded=1                    0 or missing: nothing loaded, the idle panel
 * hp=420/600                  current/maximum
 * stamina=80/100              current/maximum
 * souls=12345
 * effects=poison:30,curse:0:1a2b   source key : build-up 0..100 [: menu-image hash, hex]
 * target=Name:310/900         last enemy hit: name : hp/maximum (the last ':' splits)
 * last_hit=123;taken=45;chain=3
 * icons=1a2b3c,4d5e6f         equipped items' icon hashes, hex
 * </pre>
 * Unknown keys are skipped and a missing key leaves its line out. Effect source keys are those of
 * the array companion_effect_sources; companion_effects holds their names at the same index.
 */
final class CompanionScreen {
    private static final String TAG = "zenteto";
    /** About 10 redraws a second: enough for a status panel, light on the game's cores. */
    private static final long FRAME_MS = 100;
    /** The panel is laid out on a 960 x 540 grid, scaled to fit the display and centered. */
    private static final float GRID_W = 960f, GRID_H = 540f;
    private static final String IDLE = "Waiting for the game to load";
    static final int BACKGROUND = Color.rgb(18, 16, 14);
    static final int TROUGH = Color.rgb(48, 44, 40);
    static final int HP = Color.rgb(178, 34, 34);
    static final int STAMINA = Color.rgb(60, 160, 70);
    static final int SOULS = Color.rgb(230, 200, 120);
    static final int EFFECT = Color.rgb(150, 90, 190);
    private static final int TEXT = Color.rgb(230, 225, 215);

    private final RuntimeActivity activity;
    private final DisplayManager displays;
    private final String[] effectSources;
    private final String[] effectNames;
    private final String unknownEffect;
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int displayId) { sync(); }
        @Override public void onDisplayRemoved(int displayId) { sync(); }
        // A display can turn into a presentation display (its flags) after it was added.
        @Override public void onDisplayChanged(int displayId) { sync(); }
    };

    private Presentation presentation;
    private PanelView panel;
    private Drawer drawer;
    /** Created in onCreate, so not resumed until the first onResume. */
    private boolean resumed;
    private boolean closed;

    CompanionScreen(RuntimeActivity activity) {
        this.activity = activity;
        displays = activity.getSystemService(DisplayManager.class);
        effectSources = activity.getResources().getStringArray(R.array.companion_effect_sources);
        effectNames = activity.getResources().getStringArray(R.array.companion_effects);
        unknownEffect = activity.getString(R.string.companion_effect_unknown);
        CompanionAssets.ensure(activity);
        displays.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
        sync();
    }

    /** The "companion" settings changed. */
    void update() {
        sync();
    }

    void onPause() {
        resumed = false;
        // The game calls no destroy here: a finishing game takes its panel and listener down now,
        // so neither outlives the activity.
        if (activity.isFinishing()) {
            closed = true;
            displays.unregisterDisplayListener(displayListener);
        }
        sync();
    }

    void onResume() {
        resumed = true;
        sync();
    }

    /** Brings the panel and its drawing thread in line with the settings, displays and pause. */
    private void sync() {
        SharedPreferences prefs = RuntimeActivity.renderPrefs(activity);
        Display display = null;
        if (!closed && prefs.getBoolean("companion", false)
                && (resumed || !prefs.getBoolean("companion_hide", false))) {
            Display[] found = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            if (found.length > 0) display = found[0];
        }
        // A presentation whose display went away has dismissed itself.
        if (presentation != null && (display == null || !presentation.isShowing()
                || presentation.getDisplay().getDisplayId() != display.getDisplayId())) {
            stopDrawing();
            presentation.dismiss();
            presentation = null;
            panel = null;
        }
        if (display != null && presentation == null) {
            presentation = new Presentation(activity, display);
            panel = new PanelView(presentation.getContext());
            presentation.setContentView(panel);
            presentation.show();
        }
        if (presentation != null && resumed) {
            if (drawer == null) {
                Point size = new Point();
                presentation.getDisplay().getRealSize(size);
                drawer = new Drawer(panel, size.x, size.y);
                drawer.start();
            }
        } else {
            stopDrawing();
        }
    }

    private void stopDrawing() {
        if (drawer == null) return;
        drawer.interrupt();
        drawer = null;
    }

    /** Shows the latest frame scaled to its bounds; frames are handed over under a lock. */
    private static final class PanelView extends View {
        private final Object lock = new Object();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect bounds = new Rect();
        private Bitmap shown;

        PanelView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        /** Shows {@code frame} and returns the one it replaces, which is no longer drawn. */
        Bitmap swap(Bitmap frame) {
            Bitmap old;
            synchronized (lock) {
                old = shown;
                shown = frame;
            }
            postInvalidate();
            return old;
        }

        @Override protected void onDraw(Canvas canvas) {
            synchronized (lock) {
                if (shown == null) return;
                bounds.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap(shown, null, bounds, paint);
            }
        }
    }

    /**
     * One drawing thread. It owns its art, icon cache and spare frame, so an old thread still
     * finishing a frame never shares them with its successor.
     */
    private final class Drawer extends Thread {
        private final PanelView view;
        private final int width, height;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint type = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private CompanionArt art;
        private CompanionIcons icons;
        private int generation;
        private Bitmap spare;

        Drawer(PanelView view, int width, int height) {
            super("DS2 companion");
            this.view = view;
            this.width = width;
            this.height = height;
        }

        @Override public void run() {
            // Core pinning applies to the calling thread, so each drawing thread asks once.
            Log.i(TAG, "companion: little cores " + pinLittleCores());
            while (!isInterrupted()) {
                // New art, once built from the game files, replaces the old (and its icons).
                int built = CompanionAssets.generation();
                if (art == null || built != generation) {
                    generation = built;
                    art = new CompanionArt(activity);
                    icons = new CompanionIcons();
                }
                if (spare == null) spare = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                drawPanel(new Canvas(spare), Status.parse(state()));
                spare = view.swap(spare);
                try {
                    Thread.sleep(FRAME_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void drawPanel(Canvas c, Status st) {
            c.drawColor(BACKGROUND);
            float s = Math.min(width / GRID_W, height / GRID_H);
            c.save();
            c.translate((width - GRID_W * s) / 2f, (height - GRID_H * s) / 2f);
            c.scale(s, s);
            if (st.loaded) {
                drawStatus(c, st);
            } else {
                text(c, IDLE, GRID_W / 2f, 250f, 32f, TEXT, 0);
            }
            c.restore();
        }

        private void drawStatus(Canvas c, Status st) {
            // HP and stamina bars, the numbers beside them.
            trough(c, 32f, 32f, 560f, 28f);
            trough(c, 32f, 68f, 560f, 16f);
            if (art.ok()) art.draw(c, "bars", 24f, 24f, 576f, 68f, 255);
            meter(c, "fill_hp", HP, 32f, 32f, 560f, 28f, fraction(st.hp, st.hpMax));
            meter(c, "fill_st", STAMINA, 32f, 68f, 560f, 16f, fraction(st.stamina, st.staminaMax));
            text(c, st.hp + " / " + st.hpMax, 604f, 32f, 24f, TEXT, -1);

            // Souls, top right.
            if (art.piece("soul_icon") != null) {
                art.draw(c, "soul_icon", 888f, 32f, 40f, 40f, 255);
            } else {
                fill.setColor(SOULS);
                c.drawCircle(908f, 52f, 16f, fill);
            }
            text(c, String.valueOf(st.souls), 876f, 36f, 30f, TEXT, 1);

            // Effects, left column: image, name, build-up meter.
            float y = 112f;
            for (Effect e : st.effects) {
                int id = e.image != 0 ? art.effectId(e.image) : 0;
                Bitmap image = id != 0 ? art.effect(id) : null;
                if (image != null) {
                    rect.set(32f, y, 60f, y + 28f);
                    c.drawBitmap(image, null, rect, fill);
                } else {
                    fill.setColor(EFFECT);
                    c.drawCircle(46f, y + 14f, 12f, fill);
                }
                text(c, effectName(e.source), 72f, y + 2f, 22f, TEXT, -1);
                trough(c, 300f, y + 10f, 200f, 8f);
                fill.setColor(EFFECT);
                c.drawRect(300f, y + 10f, 300f + 200f * fraction(e.buildUp, 100), y + 18f, fill);
                y += 40f;
            }

            // Target and damage figures, right column.
            y = 112f;
            if (st.target != null) {
                text(c, activity.getString(R.string.companion_target, st.target), 560f, y, 24f, TEXT, -1);
                trough(c, 560f, y + 34f, 368f, 10f);
                fill.setColor(HP);
                c.drawRect(560f, y + 34f, 560f + 368f * fraction(st.targetHp, st.targetMax), y + 44f, fill);
                y += 64f;
            }
            y = line(c, R.string.companion_last_hit, st.lastHit, y);
            y = line(c, R.string.companion_taken, st.taken, y);
            line(c, R.string.companion_chain, st.chain, y);

            // Equipped items along the bottom; an empty slot when the icon cannot be had.
            float x = 32f;
            for (long hash : st.icons) {
                Bitmap icon = icons.get(hash, art);
                rect.set(x, 420f, x + 48f, 516f);
                if (icon != null) {
                    c.drawBitmap(icon, null, rect, fill);
                } else {
                    fill.setColor(TROUGH);
                    c.drawRoundRect(rect, 6f, 6f, fill);
                }
                x += 60f;
            }
        }

        private float line(Canvas c, int format, String value, float y) {
            if (value == null) return y;
            text(c, activity.getString(format, value), 560f, y, 24f, TEXT, -1);
            return y + 36f;
        }

        private void trough(Canvas c, float x, float y, float w, float h) {
            fill.setColor(TROUGH);
            c.drawRect(x, y, x + w, y + h, fill);
        }

        private void meter(Canvas c, String piece, int color, float x, float y, float w, float h, float f) {
            if (art.piece(piece) != null) {
                art.drawFill(c, piece, x, y, w, h, f, 255);
            } else {
                fill.setColor(color);
                c.drawRect(x, y, x + w * f, y + h, fill);
            }
        }

        /**
         * Text whose top is at {@code y}, in the game's font when it has every glyph (its units
         * taken as 24 to a line), else in the system font; align -1 left, 0 centered, 1 right.
         */
        private void text(Canvas c, String s, float x, float y, float size, int color, int align) {
            if (art.ok() && art.hasGlyphs(s)) {
                art.text(c, s, x, y, size / 24f, color, align);
                return;
            }
            type.setColor(color);
            type.setTextSize(size);
            type.setTextAlign(align < 0 ? Paint.Align.LEFT : align == 0 ? Paint.Align.CENTER : Paint.Align.RIGHT);
            c.drawText(s, x, y - type.ascent(), type);
        }
    }

    private String effectName(String source) {
        for (int i = 0; i < effectSources.length && i < effectNames.length; i++) {
            if (effectSources[i].equals(source)) return effectNames[i];
        }
        return unknownEffect;
    }

    private static float fraction(long value, long max) {
        return max > 0 ? Math.max(0f, Math.min(1f, (float) value / max)) : 0f;
    }

    private static String state() {
        try {
            return RuntimeActivity.nativeCompanionState();
        } catch (UnsatisfiedLinkError e) {
            return "loaded=0"; // native lib not loaded yet
        }
    }

    private static String pinLittleCores() {
        try {
            return RuntimeActivity.nativeCompanionPinLittleCores();
        } catch (UnsatisfiedLinkError e) {
            return "unavailable (" + e.getMessage() + ")";
        }
    }

    private static final class Effect {
        String source;
        long buildUp;
        long image;
    }

    /** One state line, parsed (format in the class comment). */
    private static final class Status {
        boolean loaded;
        long hp, hpMax, stamina, staminaMax, souls;
        final List<Effect> effects = new ArrayList<>();
        String target;
        long targetHp, targetMax;
        String lastHit, taken, chain;
        final List<Long> icons = new ArrayList<>();

        static Status parse(String line) {
            Status st = new Status();
            for (String pair : line.split(";")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                String v = pair.substring(eq + 1);
                switch (pair.substring(0, eq)) {
                    case "loaded": st.loaded = v.equals("1"); break;
                    case "hp": st.hp = part(v, 0); st.hpMax = part(v, 1); break;
                    case "stamina": st.stamina = part(v, 0); st.staminaMax = part(v, 1); break;
                    case "souls": st.souls = Long.parseLong(v); break;
                    case "effects":
                        for (String entry : v.split(",")) {
                            if (entry.isEmpty()) continue; // "effects=": none
                            String[] f = entry.split(":");
                            Effect e = new Effect();
                            e.source = f[0];
                            e.buildUp = Long.parseLong(f[1]);
                            e.image = f.length > 2 ? Long.parseUnsignedLong(f[2], 16) : 0;
                            st.effects.add(e);
                        }
                        break;
                    case "target": {
                        int colon = v.lastIndexOf(':');
                        st.target = v.substring(0, colon);
                        String hp = v.substring(colon + 1);
                        st.targetHp = part(hp, 0);
                        st.targetMax = part(hp, 1);
                        break;
                    }
                    case "last_hit": st.lastHit = v; break;
                    case "taken": st.taken = v; break;
                    case "chain": st.chain = v; break;
                    case "icons":
                        for (String hex : v.split(",")) {
                            if (!hex.isEmpty()) st.icons.add(Long.parseUnsignedLong(hex, 16));
                        }
                        break;
                    default: break;
                }
            }
            return st;
        }

        /** One side of "cur/max". */
        private static long part(String pair, int side) {
            return Long.parseLong(pair.split("/")[side]);
        }
    }
}
