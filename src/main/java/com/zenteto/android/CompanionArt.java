package com.zenteto.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The companion menu art: HUD pieces, effect and covenant images, item icons and the game font.
 * Read either from the bundled assets under assets/companion/ or from the directory of art built
 * from the game files. Missing art means "draw without art", so the app always runs.
 */
final class CompanionArt {
    private static final String TAG = "zenteto";
    private static final String DIR = "companion/";

    /** {w, h} of each HUD piece, from hud.json. */
    private final Map<String, int[]> sizes = new HashMap<>();
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    /** Glyph char -> {page, x0, y0, x1, y1, ox, oy, adv}, page coordinates on a 256-unit scale. */
    private final SparseArray<int[]> glyphs = new SparseArray<>();
    private final SparseArray<Bitmap> pages = new SparseArray<>();
    /** Effect menu-image hashes -> effect image ids (from hud.json). */
    private final Map<Long, Integer> effectHashes = new HashMap<>();
    /** Covenant hashes -> vow image ids (from hud.json). */
    private final Map<Long, Integer> vowHashes = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private final Context context;
    /** Directory of art built from the game files, or null when the bundled assets are used. */
    private final File dir;

    private boolean ok;
    private Set<Long> iconHashes;

    CompanionArt(Context context) {
        this.context = context;
        // Built art is used only when no bundled art exists and the build has finished; bundled
        // assets take precedence.
        dir = !CompanionAssets.bundled(context) && CompanionAssets.ready(context) ? CompanionAssets.dir(context) : null;
        // With neither source, ok stays false and every lookup returns null, 0 or an empty size.
        if (dir == null && !CompanionAssets.bundled(context)) {
            Log.i(TAG, "companion: no art yet (built from the game files in the background)");
            return;
        }
        try {
            JSONObject hud = new JSONObject(read("hud.json"));
            JSONObject pieces = hud.getJSONObject("pieces");
            for (Iterator<String> it = pieces.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray wh = pieces.getJSONArray(name);
                sizes.put(name, new int[] {wh.getInt(0), wh.getInt(1)});
            }
            JSONObject hashes = hud.optJSONObject("effect_hashes");
            if (hashes != null) {
                for (Iterator<String> it = hashes.keys(); it.hasNext(); ) {
                    String hex = it.next();
                    // Keys are hex and parsed as unsigned 64-bit, so "ffffffffffffffff" becomes
                    // -1L and matches the signed long hashes callers pass.
                    effectHashes.put(Long.parseUnsignedLong(hex, 16), hashes.getInt(hex));
                }
            }
            JSONObject vows = hud.optJSONObject("vow_hashes");
            if (vows != null) {
                for (Iterator<String> it = vows.keys(); it.hasNext(); ) {
                    String hex = it.next();
                    vowHashes.put(Long.parseUnsignedLong(hex, 16), vows.getInt(hex));
                }
            }
            JSONObject font = new JSONObject(read("font.json"));
            JSONObject g = font.getJSONObject("glyphs");
            for (Iterator<String> it = g.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONArray a = g.getJSONArray(key);
                int[] v = new int[a.length()];
                for (int i = 0; i < v.length; i++) v[i] = a.getInt(i);
                // Glyph keys are decimal char codes; lookups use charAt, so only single UTF-16
                // units can match.
                glyphs.put(Integer.parseInt(key), v);
            }
            // Set only after hud.json and font.json both parse. A failure partway leaves partly
            // filled maps with ok false, but size, textWidth and hasGlyphs still read them.
            ok = true;
        } catch (Exception e) {
            // Missing or unreadable art: draw without it.
            Log.i(TAG, "companion: no bundled art (" + e.getMessage() + "), plain drawing");
        }
    }

    boolean ok() {
        return ok;
    }

    /** One asset path: from the built art directory if set, else the bundled asset. */
    private InputStream open(String path) throws IOException {
        if (dir != null) {
            return new FileInputStream(new File(dir, path));
        }
        return context.getAssets().open(DIR + path);
    }

    private String read(String path) throws IOException {
        try (InputStream in = open(path)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(tmp)) > 0; ) buf.write(tmp, 0, n);
            return buf.toString("UTF-8");
        }
    }

    private Bitmap load(String path) {
        Bitmap b = bitmaps.get(path);
        // A stored null records a missing or undecodable file, so it is tried only once;
        // containsKey tells it apart from "never tried".
        if (b == null && !bitmaps.containsKey(path)) {
            try (InputStream in = open(path)) {
                b = BitmapFactory.decodeStream(in);
                if (b != null) b.setHasMipMap(true); // mipmaps for downscaled drawing
            } catch (IOException e) {
                Log.w(TAG, "companion: " + path + " missing");
            }
            bitmaps.put(path, b);
        }
        return b;
    }

    /** {w, h} in game pixels, zeros when the piece is unknown. */
    int[] size(String piece) {
        int[] wh = sizes.get(piece);
        // An unknown piece gets a new zero array each call. A known piece returns the stored
        // array, so writing to it changes later results.
        return wh != null ? wh : new int[] {0, 0};
    }

    /** The decoded HUD piece, or null. */
    Bitmap piece(String name) {
        return ok ? load("hud/" + name + ".png") : null;
    }

    /** Effect image id for a menu-image hash, 0 when none is known. */
    int effectId(long menuImageHash) {
        Integer id = effectHashes.get(menuImageHash);
        return id != null ? id : 0;
    }

    /** Decoded effect menu image, or null. */
    Bitmap effect(int id) {
        return ok ? load(String.format(Locale.US, "effect/%04d.png", id)) : null;
    }

    /** Covenant image for a covenant hash, or null. */
    Bitmap covenant(long bannerHash) {
        // Hash 0 means no covenant and never looks anything up.
        Integer id = bannerHash != 0 ? vowHashes.get(bannerHash) : null;
        return ok && id != null ? load(String.format(Locale.US, "vow/%04d.png", id)) : null;
    }

    /** Icon webp for an icon hash, or null when the icon pack has none. */
    Bitmap icon(long iconHash) {
        if (!ok) return null;
        // The icon listing is built once, on the first call. Files added later are not seen, and a
        // listing that fails partway is not retried.
        if (iconHashes == null) {
            iconHashes = new HashSet<>();
            try {
                String[] names = dir != null
                        ? new File(dir, "icon").list()
                        : context.getAssets().list(DIR + "icon");
                if (names != null) {
                    for (String name : names) {
                        if (name.endsWith(".webp")) {
                            // The name minus ".webp" (5 chars) is parsed as hex. A name that is
                            // not hex throws and ends the listing, keeping the icons added so far.
                            iconHashes.add(Long.parseUnsignedLong(
                                    name.substring(0, name.length() - 5), 16));
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "companion: icon pack unreadable (" + e.getMessage() + ")");
            }
            Log.i(TAG, "companion: icon pack " + iconHashes.size() + " icons");
        }
        if (!iconHashes.contains(iconHash)) return null;
        // Opened as 16 zero-padded lowercase hex digits, so listed names written in any other form
        // are counted but fail to open. Icons are not cached here.
        try (InputStream in = open(String.format(Locale.US, "icon/%016x.webp", iconHash))) {
            Bitmap b = BitmapFactory.decodeStream(in);
            if (b != null) b.setHasMipMap(true);
            return b;
        } catch (IOException e) {
            return null;
        }
    }

    /** Draw one HUD piece into a {@code w/h} screen rect at {@code alpha} (0..255). */
    void draw(Canvas canvas, String piece, float x, float y, float w, float h, int alpha) {
        Bitmap b = piece(piece);
        if (b == null) return;
        // The paint is shared with drawGlyphs, which can return with a color filter still set, so
        // alpha and filter are reset on every call.
        paint.setAlpha(alpha);
        paint.setColorFilter(null);
        dst.set(x, y, x + w, y + h);
        canvas.drawBitmap(b, null, dst, paint);
    }

    /**
     * Draw a three-slice piece (left cap | stretched center | right cap) into a {@code w/h}
     * screen rect. The caps are {@code capL}/{@code capR} game px wide and scale with the height;
     * only the center stretches.
     */
    void drawThreeSlice(Canvas canvas, String piece, float x, float y,
            float w, float h, float capL, float capR) {
        Bitmap b = piece(piece);
        int[] wh = size(piece);
        // A zero width means the piece is unknown; it also guards the division below.
        if (b == null || wh[0] == 0) return;
        // k is bitmap px per game px and scale is screen px per game px. With a 256 px bitmap for
        // a 128-wide piece, k = 2, so capL 10 takes 20 source px; at h 48 for height 24, that cap
        // is drawn 20 screen px wide.
        float k = (float) b.getWidth() / wh[0];
        float scale = h / wh[1];
        int sl = Math.round(capL * k);
        int sr = Math.round(capR * k);
        paint.setAlpha(255);
        paint.setColorFilter(null);
        src.set(0, 0, sl, b.getHeight());
        dst.set(x, y, x + capL * scale, y + h);
        canvas.drawBitmap(b, src, dst, paint);
        src.set(sl, 0, b.getWidth() - sr, b.getHeight());
        dst.set(x + capL * scale, y, x + w - capR * scale, y + h);
        canvas.drawBitmap(b, src, dst, paint);
        src.set(b.getWidth() - sr, 0, b.getWidth(), b.getHeight());
        dst.set(x + w - capR * scale, y, x + w, y + h);
        canvas.drawBitmap(b, src, dst, paint);
    }

    /** Draw a fill meter over one piece, cut to {@code fill} (0..1) of its width. */
    void drawFill(Canvas canvas, String piece, float x, float y, float w, float h, float fill, int alpha) {
        if (fill <= 0f) return;
        // The whole piece is scaled into the shortened rect rather than cropped. Fill above 1 is
        // treated as full.
        draw(canvas, piece, x, y, w * Math.min(1f, fill), h, alpha);
    }

    /** Text width at {@code scale}; characters without a glyph count 10 units. */
    float textWidth(String text, float scale) {
        float w = 0f;
        for (int i = 0; i < text.length(); i++) {
            int[] glyph = glyphs.get(text.charAt(i));
            // glyph[7] is the advance in font units.
            w += (glyph != null ? glyph[7] : 10) * scale;
        }
        return w;
    }

    /** Whether every character has a glyph in the font. */
    boolean hasGlyphs(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (glyphs.get(text.charAt(i)) == null) return false;
        }
        return true;
    }

    /**
     * Draw a string in the game's font with a drop shadow. {@code scale} = font px -> screen px;
     * {@code align} -1 = left, 0 = centered, anything else = right-aligned at {@code x}.
     */
    void text(Canvas canvas, String text, float x, float y, float scale, int color, int align) {
        if (align != -1) {
            float w = textWidth(text, scale);
            // Centered text shifts left by half its width, e.g. by 50 for a width of 100;
            // right-aligned text shifts by the full width.
            x -= w * (align == 0 ? 0.5f : 1f);
        }
        // The shadow sits 2 font px down and right and is drawn first, so the text covers it.
        drawGlyphs(canvas, text, x + 2f * scale, y + 2f * scale, scale, Color.argb(200, 0, 0, 0));
        drawGlyphs(canvas, text, x, y, scale, color);
    }

    private void drawGlyphs(Canvas canvas, String text, float x, float y, float scale, int color) {
        paint.setAlpha(255);
        // SRC_IN keeps the page's alpha and replaces its color, tinting each glyph.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        for (int i = 0; i < text.length(); i++) {
            int[] g = glyphs.get(text.charAt(i));
            if (g == null) { // missing glyph: just advance
                x += 10f * scale;
                continue;
            }
            Bitmap page = pages.get(g[0]);
            if (page == null) {
                page = load("font/page" + g[0] + ".png");
                // A missing page stops the rest of the string. The null is cached by load, so the
                // page is not retried.
                if (page == null) return;
                pages.put(g[0], page);
            }
            // The width ratio scales both axes, so pages are taken as square; at 512 px, kx = 2
            // and x0 = 10 becomes 20.
            float kx = page.getWidth() / 256f; // glyph rects are on a 256-unit page
            src.set(Math.round(g[1] * kx), Math.round(g[2] * kx), Math.round(g[3] * kx), Math.round(g[4] * kx));
            // ox and oy offset the glyph from the pen at x and the line's top at y.
            float gx = x + g[5] * scale, gy = y + g[6] * scale;
            // The screen size comes from font units times scale, whatever the page's pixel
            // resolution.
            dst.set(gx, gy, gx + (g[3] - g[1]) * scale, gy + (g[4] - g[2]) * scale);
            canvas.drawBitmap(page, src, dst, paint);
            x += g[7] * scale;
        }
        paint.setColorFilter(null);
    }
}
