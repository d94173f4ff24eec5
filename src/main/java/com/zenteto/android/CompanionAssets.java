/*
 * Builds the companion panel's art from the game's own BHD/BDT archives and writes it, with a JSON
 * manifest and font data, into an app directory. ensure starts one background thread unless the
 * art is packed in the APK's assets or a stamp file already matches the current game directory and
 * executable size. build indexes every archive catalog, reads and inflates DCX entries, and
 * decodes the first texture of TPF files through XenosTexture. It then cuts, composes and doubles
 * the pieces and icons, writing everything into a staging directory that replaces the live one
 * only at the end. GENERATION counts finished builds so readers can tell when new art has
 * appeared.
 */
package com.zenteto.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Companion art built from the game's own archives: the menu sheets are cut into the pieces and
 * icons the panel draws and saved together with a JSON manifest, all in a background thread.
 */
final class CompanionAssets {
    private static final String TAG = ""; 
    private static final int VERSION = 3;
    /**
     * Incremented once after each build that returns without throwing; readers compare
     * generation() with an earlier value to spot newly built art.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    static int generation() { return GENERATION.get(); }
    /**
     * Set before the build thread starts and cleared in its finally block, so a second ensure call
     * made during a build returns at once.
     */
    private static volatile boolean running;

    /** Where the built art lives. */
    static File dir(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead.
        File root = context.getExternalFilesDir(null);
        return new File(root != null ? root : context.getFilesDir(), "companion");
    }

    /** Whether the companion manifest is packed into the APK's assets. */
    static boolean bundled(Context context) {
        // Opening and closing the manifest is only a presence test; any IOException, including a
        // missing file, counts as not bundled.
        try { context.getAssets().open("companion/hud.json").close(); return true; }
        catch (IOException e) { return false; }
    }

    /**
     * The stamp joins the game directory path with the size of Default.xex, so moving the game or
     * swapping in an executable of another size invalidates the built art.
     */
    private static String stamp(Context context) {
        File gameDir = GameStorage.gameDir(context);
        return "" + gameDir.getAbsolutePath() + " " + new File(gameDir, "Default.xex").length();
    }

    /**
     * A missing or unreadable stamp, or one whose trimmed text differs from the current stamp,
     * means the art must be rebuilt.
     */
    static boolean ready(Context context) {
        File stamp = new File(dir(context), "stamp.txt");
        try {
            return stamp.isFile()
                    && new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8)
                    .trim().equals(stamp(context));
        } catch (IOException e) {
            return false;
        }
    }

    /** Builds the art in the background when it is missing or built from another game build. */
    static void ensure(Context context) {
        // The application context is used so the thread never keeps the caller's context, for
        // example an Activity, alive.
        Context app = context.getApplicationContext();
        // Bundled art and art that is already current both make a build unnecessary.
        if (running || bundled(app) || ready(app)) return;
        running = true;
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            long t0 = SystemClock.uptimeMillis();
            try {
                build(app);
                // Counted only after build has finished, so readers see a new generation only once
                // the staging directory has replaced the live one.
                GENERATION.incrementAndGet();
                Log.i(TAG, "companion: art built from the game files in "
                        + (SystemClock.uptimeMillis() - t0) + "");
            } catch (Exception | OutOfMemoryError e) {
                Log.w(TAG, "companion: building the art failed", e);
            } finally {
                running = false;
            }
        }, "DS2 companion art").start();
    }

    // ----------------------------------------------------------- BHD archives

    /** Big-endian readers. */
    private static int u16(byte[] b, int o) { return ((b[o] & 0xff) << 8) | (b[o + 1] & 0xff); }
    /**
     * Combines four bytes in big-endian order into a signed int, e.g. 00 00 01 00 gives 256;
     * values of 2^31 or more come out negative, which is what u32l corrects.
     */
    private static int u32(byte[] b, int o) {
        return ((b[o] & 0xff) << 24) | ((b[o + 1] & 0xff) << 16) | ((b[o + 2] & 0xff) << 8)
                | (b[o + 3] & 0xff);
    }
    private static long u32l(byte[] b, int o) { return u32(b, o) & 0xffffffffL; }
    /**
     * The low word goes through u32l so its sign bit cannot spill into the high 32 bits.
     */
    private static long u64(byte[] b, int o) { return ((long) u32(b, o) << 32) | u32l(b, o + 4); }

    private static byte[] readFile(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /** The archives' entries, keyed by name (lower-case, '/'); each entry is read from its data
     *  file only when it is needed. */
    private static final class Entry { final File bdt; final long off; final int size;
        /**
         * off is an absolute position in the data file and size is the stored length before any
         * DCX inflation.
         */
        Entry(File bdt, long off, int size) { this.bdt = bdt; this.off = off; this.size = size; } }

    /**
     * Filled in the order the archives are added; a later archive with the same entry name
     * replaces the earlier one.
     */
    private final Map<String, Entry> index = new HashMap<>();

    /** Reads a BND4 (or BHD) catalog: entry name -> {offset, size}. */
    private static LinkedHashMap<String, long[]> parseBnd4(byte[] b) {
        // A LinkedHashMap keeps the catalog's own entry order.
        LinkedHashMap<String, long[]> out = new LinkedHashMap<>();
        // Input shorter than the 64-byte header, or without a 'B' followed by 'N' or 'H', gives an
        // empty map instead of an error.
        if (b.length < 64 || b[0] != 'B' || (b[1] != 'N' && b[1] != 'H')) return out;
        int count = u32(b, 12);
        int fileHeader = (int) u64(b, 32);
        // A nonzero byte 48 means entry names are UTF-16; otherwise they are single-byte strings.
        boolean wide = b[48] != 0;
        int flags = b[49] & 0xff;
        // Reverses the bit order of the flag byte: Integer.reverse moves bit 0 to bit 31 and >>>
        // 24 brings the reversed byte back down, e.g. 0x74 becomes 0x2E.
        if (b[10] != 0 && ((b[49] & 1) == 0 || (b[49] & 0x80) != 0)) flags = Integer.reverse(flags) >>> 24;
        int at = 64;
        // Entry records are fixed-size, starting right after the 64-byte header and spaced by the
        // record size read from offset 32.
        for (int i = 0; i < count; i++, at += fileHeader) {
            long off, size = u64(b, at + 8);
            // Flag 0x20 adds an 8-byte field that comes before the data offset, and flag 0x10
            // makes that offset 64-bit.
            int p = at + 16 + ((flags & 0x20) != 0 ? 8 : 0);
            if ((flags & 0x10) != 0) { off = u64(b, p); p += 8; }
            else { off = u32l(b, p); p += 4; }
            // Flag 2 adds a 4-byte field between the offset and the name pointer.
            if ((flags & 2) != 0) p += 4;
            int n = (int) u32l(b, p), e = n;
            StringBuilder name = new StringBuilder();
            // UTF-16 names are read big-endian up to a double zero, byte names up to a single
            // zero, and both stop at the end of the buffer.
            if (wide) { while (e + 1 < b.length && (b[e] != 0 || b[e + 1] != 0)) { name.append((char) u16(b, e)); e += 2; } }
            else { while (e < b.length && b[e] != 0) name.append((char) (b[e++] & 0xff)); }
            // Backslashes become '/' and names are lower-cased in the root locale, so lookups such
            // as menu/01.febnd.dcx match however the archive spells them.
            out.put(name.toString().replace('\\', '/').toLowerCase(Locale.ROOT), new long[] { off, size });
        }
        return out;
    }

    private void addArchive(File bhd, File bdt) throws IOException {
        // A catalog without its data file, or the reverse, is skipped silently.
        if (!bhd.isFile() || !bdt.isFile()) return;
        for (Map.Entry<String, long[]> e : parseBnd4(readFile(bhd)).entrySet())
            index.put(e.getKey(), new Entry(bdt, e.getValue()[0], (int) e.getValue()[1]));
    }

    /** Inflates a DCX stream. Files written raw pass through. */
    private static byte[] inflateDcx(byte[] b) throws IOException {
        // Anything without the DCX magic is returned as is, so callers can pass both compressed
        // and raw entries.
        if (b.length < 8 || b[0] != 'D' || b[1] != 'C' || b[2] != 'X' || b[3] != 0) return b;
        int dcs = indexOf(b, new byte[] {});
        int dcp = indexOf(b, new byte[] {});
        // The compressed stream's start is taken from a length field 4 bytes into one sub-header,
        // and the output size from 4 bytes into the other; the output buffer is allocated at
        // exactly that size.
        int zstart = dcs + u32(b, dcs + 4);
        int usize = u32(b, dcp + 4);
        Inflater inf = new Inflater();
        inf.setInput(b, zstart, b.length - zstart);
        byte[] out = new byte[usize];
        try {
            // Inflation stops when the buffer is full or the stream ends.
            for (int o = 0; o < usize && !inf.finished(); ) {
                int n = inf.inflate(out, o, usize - o);
                // Breaking when no bytes come out and the stream wants more input stops a
                // truncated stream from looping forever; the rest of the buffer stays zero.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                o += n;
            }
        } catch (DataFormatException e) {
            // Wrapped so that every caller handles a single exception type.
            throw new IOException(e);
        } finally {
            // end() frees the Inflater's native memory even when inflation fails.
            inf.end();
        }
        return out;
    }

    /**
     * A plain byte-by-byte search that returns the first match's start, or -1 when the needle
     * never fits.
     */
    private static int indexOf(byte[] b, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= b.length; i++) {
            for (int j = 0; j < needle.length; j++) if (b[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * A name missing from the index throws; otherwise exactly size bytes are read at the stored
     * offset, and readFully throws if the data file is shorter.
     */
    private byte[] get(String name) throws IOException {
        Entry e = index.get(name);
        if (e == null) throw new IOException(name + " not in the game's archives");
        byte[] raw = new byte[e.size];
        try (RandomAccessFile f = new RandomAccessFile(e.bdt, "")) {
            f.seek(e.off);
            f.readFully(raw);
        }
        return inflateDcx(raw);
    }

    /** A BND's entries, keyed by file name, each inflated. */
    private static Map<String, byte[]> bndFiles(byte[] bnd) throws IOException {
        Map<String, byte[]> out = new HashMap<>();
        for (Map.Entry<String, long[]> e : parseBnd4(bnd).entrySet()) {
            // Keyed by leaf name only, so entries with the same file name in different folders
            // collapse into the last one.
            String name = e.getKey(), leaf = name.substring(name.lastIndexOf('/') + 1);
            // The catalog's offsets are taken as positions inside this BND buffer.
            out.put(leaf, inflateDcx(Arrays.copyOfRange(bnd, (int) e.getValue()[0],
                    (int) (e.getValue()[0] + e.getValue()[1]))));
        }
        return out;
    }

    // --------------------------------------------------------------- textures

    /** A TPF's first texture. */
    private static final class Tex {
        /**
         * kind is XenosTexture's code for the TPF format byte; raw holds the texture's data bytes.
         */
        int kind, width, height;
        byte[] raw;
    }

    /**
     * Reads only the first texture record: data offset at 16, size at 20, format at 24, width at
     * 28 and height at 30.
     */
    private static Tex parseTpf(byte[] b) {
        if (b.length < 32 || b[0] != 'T' || b[1] != 'P' || b[2] != 'F') return null;
        int entries = b[12] & 0xff;
        Tex t = new Tex();
        int off = (int) u32l(b, 16), size = u32(b, 20);
        t.kind = XenosTexture.kindOfTpf(b[24] & 0xff);
        t.width = u16(b, 28);
        t.height = u16(b, 30);
        t.raw = Arrays.copyOfRange(b, off, off + size);
        // A TPF that reports zero textures gives null, even though its record was read.
        return entries == 0 ? null : t;
    }

    /**
     * Passing null through lets callers chain decode(parseTpf(...)) and test a single result.
     */
    private static Bitmap decode(Tex t) {
        return t == null ? null : XenosTexture.decode(t.kind, t.width, t.height, t.raw);
    }

    // ---------------------------------------------------------------- the cuts

    /** The pieces the panel draws, cut once: {target name, sheet entry, x, y, x2, y2}. */
    private static final Object[][] PIECES = {
        { "emblem", "FE_HPgage_01", 0, 0, 92, 88 },
        { "bars", "FE_HPgage_01", 84, 20, 253, 62 },
        { "cap_hp", "FE_HPgage_01", 180, 88, 214, 109 },
        { "cap_st", "FE_HPgage_01", 141, 92, 175, 106 },
        { "fill_hp", "FE_HPgage_01", 35, 95, 96, 105 },
        { "fill_st", "FE_HPgage_01", 35, 112, 96, 118 },
        { "fill_flash", "FE_HPgage_01", 100, 95, 112, 105 },
        { "human", "FE_HPgage_01", 190, 59, 218, 88 },
        { "line_red", "FE_HPgage_01", 158, 3, 249, 7 },
        { "line_yellow", "FE_HPgage_01", 158, 9, 249, 13 },
        { "bar_dark", "FE_HPgage_01", 156, 15, 251, 23 },
        { "soul_end", "Soul_Gauge", 3, 1, 30, 36 },
        { "soul_line", "Soul_Gauge", 35, 4, 62, 7 },
        { "soul_icon", "Soul_Gauge", 0, 38, 26, 64 },
        { "tol_poison", "", 162, 216, 188, 242 },
        { "tol_curse", "", 189, 216, 215, 242 },
        { "card_frame", "L_keyMenu", 1, 0, 80, 104 },
        { "card_back", "L_keyMenu", 81, 4, 156, 98 },
        { "card_glow", "L_keyMenu", 159, 4, 254, 124 },
        { "card_line_red", "L_keyMenu", 11, 111, 70, 113 },
        { "card_line_grey", "L_keyMenu", 11, 117, 70, 119 },
        { "plate", "IconBase", 81, 224, 150, 255 },
        { "leather", "ItemSellect_02", 0, 0, 512, 372 },
        { "panel", "In-game_01", 16, 4, 892, 544 },
        { "ornament", "In-game_01", 0, 586, 812, 616 },
    };

    /** The sheets: {sheet name, archive entry, texture file in that archive}. */
    private static final String[][] SOURCES = {
        { "FE_HPgage_01", "menu/01.febnd.dcx", "" },
        { "Soul_Gauge", "menu/01.febnd.dcx", "soul_gauge.tpf" },
        { "L_keyMenu", "menu/01.febnd.dcx", "l_keymenu.tpf" },
        { "", "", "" },
        { "ItemSellect_02", "menu/99.febnd.dcx", "itemsellect_02.tpf" },
        { "IconBase", "menu/99.febnd.dcx", "iconbase.tpf" },
        { "waku_02", "menu/99.febnd.dcx", "" },
        { "waku_03", "menu/99.febnd.dcx", "" },
        { "In-game_01", "menu/40.febnd.dcx", "" },
    };
    /** Rows copied into the title logo: {title sheet, x, y, x2, y2, target x, target y}. */
    private static final int[][] TITLE_LOGO = { };

    /**
     * Runs on the build thread: it indexes the archives, decodes the sheets, writes the pieces,
     * icons, title logo, effect and vow textures and the font into staging, and only then swaps
     * staging in for the live directory.
     */
    private static void build(Context context) throws Exception {
        // A fresh instance holds the archive index for this build alone.
        CompanionAssets a = new CompanionAssets();
        File exe = GameStorage.gameDir(context);
        // The main archives are added first, so catalogs found later override entries of the same
        // name.
        for (String main : new String[] { "GameData1", "GameData2" })
            a.addArchive(new File(exe, main + ""),
                    new File(exe, main + ""));
        // Further catalogs: under the app's user tree and under the DLC content root.
        File root = context.getExternalFilesDir(null);
        List<File> trees = new ArrayList<>();
        trees.add(new File(root != null ? root : context.getFilesDir(), "user"));
        File expansions = GameStorage.dlcContentRoot(context);
        if (expansions != null) trees.add(expansions);
        for (File user : trees) {
            // listFiles returns null for missing or unreadable directories, which are skipped.
            File[] accounts = user.listFiles();
            if (accounts == null) continue;
            for (File acc : accounts) {
                File[] pcs = new File(acc, "").listFiles();
                if (pcs == null) continue;
                for (File pc : pcs) {
                    File[] files = new File(pc, "Data/catalog").listFiles();
                    if (files == null) continue;
                    for (File bhd : files) {
                        String f = bhd.getName();
                        if (!f.toLowerCase(Locale.ROOT).endsWith("")) continue;
                        // Each catalog is paired with the file of the same base name, taking the
                        // name without its last four characters, next to it.
                        a.addArchive(bhd, new File(bhd.getParentFile(), f.substring(0, f.length() - 4) + ""));
                    }
                }
            }
        }
        File dir = dir(context);
        // Staging is a sibling of the live directory, so the final rename stays within one parent;
        // a leftover from an earlier failed run is removed first.
        File staging = new File(dir.getParentFile(), "companion.tmp");
        deleteTree(staging);
        new File(staging, "").mkdirs();
        new File(staging, "effect").mkdirs();      // the effect icons
        new File(staging, "").mkdirs();
        new File(staging, "font").mkdirs();
        // Caches each archive's inflated BND, so sheets that share an archive read and inflate it
        // only once.
        Map<String, Map<String, byte[]>> bnds = new HashMap<>();
        Map<String, Bitmap> sheets = new HashMap<>();
        for (String[] s : SOURCES) {
            Map<String, byte[]> bnd = bnds.get(s[1]);
            if (bnd == null) { bnd = bndFiles(a.get(s[1])); bnds.put(s[1], bnd); }
            Bitmap bmp = decode(parseTpf(bnd.get(s[2])));
            // One sheet that cannot be decoded aborts the whole build, and the live directory is
            // left untouched.
            if (bmp == null) throw new IOException("cannot decode " + s[2]);
            sheets.put(s[0], bmp);
        }
        JSONObject pieces = new JSONObject();
        for (Object[] p : PIECES) {
            String name = (String) p[0];
            int x = (int) p[2], y = (int) p[3], x2 = (int) p[4], y2 = (int) p[5];
            Bitmap sheet = sheets.get(p[1]);
            // The rectangle's end is exclusive, e.g. emblem is 92×88; the copy makes a mutable
            // ARGB_8888 bitmap, which clear needs for setPixel.
            Bitmap piece = Bitmap.createBitmap(sheet, x, y, x2 - x, y2 - y).copy(Bitmap.Config.ARGB_8888, true);
            // The bars piece is 169×42, so these calls make x 66 to 168 transparent in rows 0 to 4
            // and 38 to 41.
            if (name.equals("bars")) {
                // clear the strips along the top and bottom edge of the right part
                clear(piece, 66, 0, 169, 5);
                clear(piece, 66, 38, 169, 42);
            }
            // Pieces are saved at twice their size, but the manifest keeps the cut size, e.g.
            // emblem is saved at 184×176 and listed as [92, 88].
            piece = enlarge(piece);
            save(piece, new File(staging, name + ".png"));
            pieces.put(name, new JSONArray().put(x2 - x).put(y2 - y));
        }
        // Status icons, 26px badges.
        for (Map.Entry<String, Bitmap> icon : composeIcons(sheets).entrySet()) {
            // Each badge is saved at 52×52 but listed as 26×26, the same convention as the pieces.
            Bitmap bmp = enlarge(icon.getValue());
            save(bmp, new File(staging, icon.getKey() + ".png"));
            pieces.put(icon.getKey(), new JSONArray().put(26).put(26));
        }
        // The title logo is optional; if it fails, the build only logs the failure and continues.
        try {
            Bitmap logo = composeTitle(bndFiles(a.get("menu/17.febnd.dcx")));
            save(logo, new File(staging, "hud/title_logo.png"));
            pieces.put("title_logo", new JSONArray().put(logo.getWidth()).put(logo.getHeight()));
        } catch (Exception e) {
            Log.w(TAG, "companion: no title logo (" + e.getMessage() + ")");
        }
        // The effect icons: menu/tex/icon/effect/ei_NNNN.tpf, saved by id.
        JSONArray effects = new JSONArray();
        JSONObject hashes = new JSONObject();     // FNV-64 of the texture data -> id
        Pattern ei = Pattern.compile("^menu/tex/icon/effect/ei_(\\d+)\\.tpf$");
        // A TreeSet walks the keys in sorted order, so the effects array lists ids in key order.
        for (String key : new TreeSet<>(a.index.keySet())) {
            Matcher m = ei.matcher(key);
            if (!m.matches()) continue;
            Tex t = parseTpf(a.get(key));
            Bitmap bmp = decode(t);
            // A texture that cannot be decoded is skipped rather than failing the build.
            if (bmp == null) continue;
            int id = Integer.parseInt(m.group(1));
            // Saved under the zero-padded id, e.g. ei_12.tpf becomes effect/0012.png.
            save(enlarge(bmp), new File(staging, String.format(Locale.US, "effect/%04d.png", id)));
            effects.put(id);
            // The raw texture data is hashed with XenosTexture.fnv64, and the hash is stored in
            // hex, mapping to the effect id.
            hashes.put(Long.toHexString(XenosTexture.fnv64(t.raw, 64 * 64 * 4)), id);
        }
        // The vow cards, keyed by texture hash.
        JSONObject vows = new JSONObject();
        Pattern yt = Pattern.compile("");
        for (String key : new TreeSet<>(a.index.keySet())) {
            Matcher m = yt.matcher(key);
            if (!m.matches()) continue;
            Tex t = parseTpf(a.get(key));
            Bitmap bmp = decode(t);
            if (bmp == null) continue;
            int id = Integer.parseInt(m.group(1));
            save(enlarge(bmp), new File(staging, String.format(Locale.US, "", id)));
            // Vow cards use the same hash scheme as effect_hashes, mapping to the card id.
            vows.put(Long.toHexString(XenosTexture.fnv64(t.raw, 64 * 64 * 4)), id);
        }
        // The font is read straight from the game directory, not through the archive index.
        JSONObject font = buildFont(new File(exe, "font/English/FeFont_Small.fontbnd.dcx"),
                new File(staging, "font"));
        JSONObject meta = new JSONObject()
                .put("version", 2)
                .put("pieces", pieces)
                .put("effects", effects)
                .put("effect_hashes", hashes)      // FNV-64 of the texture data -> effect id
                .put("vow_hashes", vows)           // FNV-64 of the texture data -> vow card id
                .put("generated", true);
        write(new File(staging, ""), meta.toString(1));
        write(new File(staging, "font.json"), font.toString());
        // The stamp is written into staging, so ready() sees a match only after the rename has put
        // the complete art in place.
        write(new File(staging, "stamp.txt"), stamp(context));
        // renameTo cannot move a directory onto an existing non-empty one, so the old art has to
        // be deleted first.
        deleteTree(dir);       // the old art is replaced by the built art
        // If the rename fails, the old art is already gone, so ready() stays false and the next
        // ensure builds again.
        if (!staging.renameTo(dir)) throw new IOException("cannot move " + staging + ""
                + dir);
    }

    /** The FeFont_Small CCM, cut to ASCII plus ×, · and …: {line height, pages, glyphs}, each glyph
     *  [page, four values from its info record, three signed values]. The pages are saved into dir. */
    private static JSONObject buildFont(File fontbnd, File dir) throws Exception {
        // The font file is a DCX-wrapped BND whose entries are inflated as well.
        Map<String, byte[]> f = bndFiles(inflateDcx(readFile(fontbnd)));
        byte[] ccm = f.get("fefont_small.ccm");
        // Header fields at 20 and 24 bound the glyph info block, and the 24-byte code records
        // follow right after it.
        int infoBlock = u32(ccm, 20), infoBlockEnd = u32(ccm, 24);
        JSONObject glyphs = new JSONObject();
        TreeSet<Integer> pages = new TreeSet<>();
        List<Integer> want = new ArrayList<>();
        // Wants 95 printable ASCII codes plus three more, 98 in all.
        for (int c = 32; c < 127; c++) want.add(c);
        want.add(215); want.add(183); want.add(8230);   // ×, ·, …
        for (int r = infoBlockEnd; r + 24 <= ccm.length; r += 24) {
            int code = u32(ccm, r), pc = u32(ccm, r + 4);
            // The first record whose info pointer falls outside the info block ends the table.
            if (pc < infoBlock || pc >= infoBlockEnd) break;
            if (!want.contains(code)) continue;
            int page = u16(ccm, r + 8);
            // Per glyph: the page, four unsigned values at the info pointer, then three values
            // cast to short so that e.g. 0xFFFE becomes -2.
            glyphs.put(Integer.toString(code), new JSONArray().put(page)
                    .put(u16(ccm, pc)).put(u16(ccm, pc + 2))
                    .put(u16(ccm, pc + 4)).put(u16(ccm, pc + 6))
                    .put((short) u16(ccm, r + 10)).put((short) u16(ccm, r + 12))
                    .put((short) u16(ccm, r + 14)));
            pages.add(page);
        }
        JSONArray pagesJson = new JSONArray();
        for (int p : pages) {
            // Page 3, for example, matches BND entries starting with fefont_small_0003; each match
            // is saved to the same page3.png, so a later one overwrites.
            String safe = String.format(Locale.US, "fefont_small_%04d", p);
            for (Map.Entry<String, byte[]> e : f.entrySet()) if (e.getKey().startsWith(safe)) {
                Bitmap page = decode(parseTpf(e.getValue()));
                if (page != null) save(enlarge(page), new File(dir, "page" + p + ".png"));
            }
            // The page is listed even when none of its textures decoded.
            pagesJson.put(p);
        }
        return new JSONObject().put("line_height", u16(ccm, 8)).put("pages", pagesJson).put("glyphs", glyphs);
    }

    /** The title logo: the TITLE_LOGO rows of the two title sheets summed, then each pixel's
     *  brightest channel becomes its alpha and its colour is scaled up to full. */
    private static Bitmap composeTitle(Map<String, byte[]> bnd) throws IOException {
        // row[0] picks one of these two sheets, 0 or 1.
        Bitmap[] t = { decode(parseTpf(bnd.get("title.tpf"))),
                decode(parseTpf(bnd.get("title_best_dc.tpf"))) };
        if (t[0] == null || t[1] == null) throw new IOException("title textures not decoded");
        final int W = 1249, H = 210;
        // Three int sums per pixel let overlapping rows add up without clipping until the final
        // pass.
        int[] acc = new int[W * H * 3];
        for (int[] row : TITLE_LOGO) {
            // The width is clipped to the canvas's right edge.
            int w = Math.min(row[3] - row[1], W - row[5]), h = row[4] - row[2];
            int[] px = new int[w * h];
            t[row[0]].getPixels(px, 0, w, row[1], row[2], w, h);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int c = px[y * w + x], d = (row[6] + y) * W + row[5] + x;
                acc[d * 3] += (c >> 16) & 255; acc[d * 3 + 1] += (c >> 8) & 255; acc[d * 3 + 2] += c & 255;
            }
        }
        int[] out = new int[W * H];
        for (int d = 0; d < W * H; d++) {
            int r = Math.min(255, acc[d * 3]), g = Math.min(255, acc[d * 3 + 1]),
                    b = Math.min(255, acc[d * 3 + 2]), m = Math.max(r, Math.max(g, b));
            if (m == 0) { out[d] = 0; continue; }
            // Alpha becomes the brightest channel and the colour is scaled so that channel reads
            // 255, e.g. (100, 50, 0) becomes alpha 100 with colour (255, 127, 0); black pixels
            // become fully transparent.
            out[d] = (m << 24) | (r * 255 / m << 16) | (g * 255 / m << 8) | (b * 255 / m);
        }
        return Bitmap.createBitmap(out, W, H, Bitmap.Config.ARGB_8888);
    }

    /** Two status badges: the waku_02 ring drawn into the badge cell and the condition's glyph
     *  centered on it. */
    private static Map<String, Bitmap> composeIcons(Map<String, Bitmap> s) {
        Map<String, Bitmap> out = new LinkedHashMap<>();
        // The ring is cut at 31×31 and scaled to 20×20; drawn at (3, 3), it leaves a 3-pixel
        // margin on each side of the 26-pixel cell.
        Bitmap ring = Bitmap.createScaledBitmap(Bitmap.createBitmap(s.get("waku_02"), 788, 91, 31, 31), 20, 20, true);
        for (String state : new String[] { "tol_toxic", "tol_petrify" }) {
                // The badge base is the 26×26 cell at 162,216, the same rectangle tol_poison uses,
                // copied so a Canvas can draw on it.
                Bitmap badge = Bitmap.createBitmap(s.get(""), 162, 216, 26, 26).copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(badge);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(ring, 3, 3, paint);     // the ring occupies the cell's inner area
                Bitmap frame;
                int box;
                if (state.equals("tol_toxic")) {
                    frame = s.get("waku_03");
                    frame = recolour(Bitmap.createBitmap(frame, 963, 10, 18, 17), 205, 105, 125);
                    box = 17;
                } else {
                    frame = s.get("");
                    frame = brightOnly(Bitmap.createBitmap(frame, 140, 167, 16, 16));
                    box = 19;
                }
                // f never exceeds 1, so glyphs only shrink: the toxic frame is 18×17 with box 17,
                // giving 17×16 in Rect(4, 5, 21, 21); the petrify 16×16 stays 16×16 at (5, 5, 21,
                // 21).
                float f = Math.min(1f, (float) box / Math.max(frame.getWidth(), frame.getHeight()));
                int w = Math.round(frame.getWidth() * f), h = Math.round(frame.getHeight() * f);
                // With a null source rectangle, the whole frame is scaled into the centred box,
                // filtered by the paint.
                canvas.drawBitmap(frame, null, new Rect((26 - w) / 2, (26 - h) / 2, (26 + w) / 2, (26 + h) / 2), paint);
                out.put(state, badge);
            }
        return out;
    }

    /** Recolours by grey level: each pixel's brightness (times 1.35) scales the given colour;
     *  alpha is kept. */
    private static Bitmap recolour(Bitmap src, int r, int g, int b) {
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < out.getHeight(); y++) for (int x = 0; x < out.getWidth(); x++) {
                int p = out.getPixel(x, y);
                // v is the mean grey divided by 255, times 1.35: white gives 1.35, so 205 clamps
                // to 255, and grey 128 gives about 0.678, turning the colour into (139, 71, 85).
                float v = (Color.red(p) + Color.green(p) + Color.blue(p)) / 3f / 255f * 1.35f;
                out.setPixel(x, y, Color.argb(Color.alpha(p),
                        Math.min(255, Math.round(r * v)), Math.min(255, Math.round(g * v)),
                        Math.min(255, Math.round(b * v))));
        }
        return out;
    }

    /** Keeps the bright pixels: alpha follows brightness above a dark floor, colour is kept. */
    private static Bitmap brightOnly(Bitmap src) {
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        for (int y = 0; y < out.getHeight(); y++) for (int x = 0; x < out.getWidth(); x++) {
                int p = out.getPixel(x, y);
                float mean = (Color.red(p) + Color.green(p) + Color.blue(p)) / 3f;
                // A mean of 38 or less becomes transparent, and a mean of about 136 or more
                // becomes opaque; for example, an opaque pixel with mean 88 gets alpha 130, and
                // the original alpha scales the result.
                int m = Math.round(Math.max(0f, Math.min(255f, (mean - 38f) * 2.6f))
                        * Color.alpha(p) / 255f);
                out.setPixel(x, y, (m << 24) | (p & 0xFFFFFF));
        }
        return out;
    }

    private static void clear(Bitmap b, int x, int y, int x2, int y2) {
        // The end bounds are exclusive and clipped to the bitmap; cleared pixels become fully
        // transparent black.
        for (int yy = y; yy < Math.min(y2, b.getHeight()); yy++)
            for (int xx = x; xx < Math.min(x2, b.getWidth()); xx++) b.setPixel(xx, yy, 0);
    }

    private static Bitmap enlarge(Bitmap b) {
        // Doubles both sides with bilinear filtering.
        return Bitmap.createScaledBitmap(b, b.getWidth() * 2, b.getHeight() * 2, true);
    }

    private static void save(Bitmap b, File f) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value has no effect; an existing file is
            // overwritten.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void write(File f, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Deletes depth-first, because a directory must be empty before it can be deleted; a missing
     * path does nothing, and failed deletes are ignored.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
