/*
 * Looks up item icons by hash and caches them. The icon pack from CompanionArt.icon is tried
 * first. Otherwise the native texture for the hash is decoded as DXT5 at 64x128 and enlarged
 * K-fold on each axis with a separable Lanczos-3 filter. Successful bitmaps go into a 24-entry
 * access-ordered LRU map, and failed native reads are timestamped so that get skips them for a
 * second.
 */
package com.zenteto.android;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Item icon cache: icons come from the icon pack when present, otherwise from the native
 * companion-icon texture, decoded at native size and enlarged with Lanczos-3 on the CPU.
 * Access-ordered LRU of 24 entries.
 */
final class CompanionIcons {
    /** Enlargement factor on each axis. */
    private static final int K = 4;
    /** Native icon decode size. */
    private static final int W = 64, H = 128;
    /**
     * The true flag orders entries by access, so a get moves an entry to the end. After each put,
     * removeEldestEntry drops the least recently used icon once a 25th entry arrives.
     */
    private final Map<Long, Bitmap> cache = new LinkedHashMap<Long, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) {
            return size() > 24;
        }
    };
    /** Failed native reads, retried only after a one-second cooldown. */
    private final Map<Long, Long> failed = new HashMap<>();

    Bitmap get(long hash, CompanionArt art) {
        // A zero hash means no icon, so it returns null without touching either map or the native
        // side.
        if (hash == 0) return null;
        Bitmap cached = cache.get(hash);
        if (cached != null) return cached;
        // An icon from the icon pack beats the native decode when present.
        Bitmap asset = art.icon(hash);
        if (asset != null) {
            cache.put(hash, asset);
            return asset;
        }
        long now = SystemClock.uptimeMillis();
        Long lastTry = failed.get(hash);
        // Cooldown example: a read that failed at uptime 5000 ms returns null for calls until 6000
        // ms, then the native read is tried again.
        if (lastTry != null && now - lastTry < 1000) return null;
        byte[] texel = RuntimeActivity.nativeCompanionIcon(hash);
        // A null or shorter buffer is recorded as a failure instead of being decoded.
        int[] px = texel != null && texel.length >= 16384
                ? XenosTexture.decodePixels(XenosTexture.DXT5, W, H, texel)
                : null;
        if (px == null) {
            failed.put(hash, now);
            return null;
        }
        // With W=64, H=128 and K=4 the cached bitmap is 256x512.
        Bitmap big = enlarge(px, W, H, K);
        cache.put(hash, big);
        // A later success clears any earlier failure timestamp.
        failed.remove(hash);
        return big;
    }

    private static float lanczos(float t) {
        // The formula divides by pt squared, so zero is handled separately with its limit value 1.
        if (t == 0f) return 1f;
        if (t <= -3f || t >= 3f) return 0f;
        double pt = Math.PI * t;
        return (float) (3.0 * Math.sin(pt) * Math.sin(pt / 3.0) / (pt * pt));
    }

    /** Six-tap weights for each of {@code src * k} output pixels; first tap index into {@code start}. */
    private static float[] weights(int src, int k, int[] start) {
        int n = src * k;
        float[] w = new float[n * 6];
        for (int i = 0; i < n; i++) {
            // Example with k=4: i=0 gives coord -0.375 and a=-3, so the taps cover source pixels
            // -3..2. Out-of-range taps are clamped by enlarge.
            float coord = (i + 0.5f) / k - 0.5f; // pixel-center aligned mapping
            int a = (int) Math.floor(coord) - 2;
            start[i] = a;
            float sum = 0f;
            for (int t = 0; t < 6; t++) {
                float v = lanczos(coord - (a + t));
                w[i * 6 + t] = v;
                sum += v;
            }
            // Dividing by the sum makes the six weights add up to 1, so flat regions keep their
            // value.
            for (int t = 0; t < 6; t++) w[i * 6 + t] /= sum; // normalized
        }
        return w;
    }

    /** Separable premultiplied-alpha Lanczos-3 enlargement of ARGB pixels, k-fold each axis. */
    static Bitmap enlarge(int[] px, int sw, int sh, int k) {
        int dw = sw * k, dh = sh * k;
        float[] pre = new float[sw * sh * 4];
        // Colors are premultiplied by alpha so that fully transparent pixels add no color to their
        // neighbours.
        for (int i = 0; i < sw * sh; i++) {
            int c = px[i];
            float a = (c >>> 24) / 255f;
            pre[i * 4] = a;
            pre[i * 4 + 1] = ((c >> 16) & 0xFF) / 255f * a;
            pre[i * 4 + 2] = ((c >> 8) & 0xFF) / 255f * a;
            pre[i * 4 + 3] = (c & 0xFF) / 255f * a;
        }
        int[] xs = new int[dw], ys = new int[dh];
        float[] wx = weights(sw, k, xs), wy = weights(sh, k, ys);
        float[] horiz = new float[dw * sh * 4];
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < dw; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int t = 0; t < 6; t++) {
                    // Clamping to the border repeats edge pixels for taps that fall outside the
                    // image.
                    int sx = Math.min(sw - 1, Math.max(0, xs[x] + t));
                    float w = wx[x * 6 + t];
                    int si = (y * sw + sx) * 4;
                    a += pre[si] * w;
                    r += pre[si + 1] * w;
                    g += pre[si + 2] * w;
                    b += pre[si + 3] * w;
                }
                int di = (y * dw + x) * 4;
                horiz[di] = a;
                horiz[di + 1] = r;
                horiz[di + 2] = g;
                horiz[di + 3] = b;
            }
        }
        // The second pass filters the horizontally enlarged rows vertically, reading from horiz
        // with stride dw.
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int t = 0; t < 6; t++) {
                    int sy = Math.min(sh - 1, Math.max(0, ys[y] + t));
                    float w = wy[y * 6 + t];
                    int si = (sy * dw + x) * 4;
                    a += horiz[si] * w;
                    r += horiz[si + 1] * w;
                    g += horiz[si + 2] * w;
                    b += horiz[si + 3] * w;
                }
                // Lanczos lobes are negative, so sums can overshoot and alpha is clamped to 0..1.
                float alpha = Math.min(1f, Math.max(0f, a));
                int ai = Math.round(alpha * 255f);
                int ri, gi, bi;
                // Below this alpha the division would blow up the color, so the pixel becomes
                // transparent black.
                if (alpha > 1e-4f) { // un-premultiply back into straight color
                    ri = Math.min(255, Math.max(0, Math.round(r / alpha * 255f)));
                    gi = Math.min(255, Math.max(0, Math.round(g / alpha * 255f)));
                    bi = Math.min(255, Math.max(0, Math.round(b / alpha * 255f)));
                } else {
                    ri = gi = bi = 0;
                }
                out[y * dw + x] = (ai << 24) | (ri << 16) | (gi << 8) | bi;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(out, dw, dh, Bitmap.Config.ARGB_8888);
        bmp.setHasMipMap(true);
        return bmp;
    }
}
