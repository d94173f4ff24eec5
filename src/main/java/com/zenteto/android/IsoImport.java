/*
 * Validates an Xbox 360 disc image picked through a content Uri and copies its files into a folder
 * on a background thread. open() probes the descriptor, parses it with XdvdfsReader and classifies
 * it as a game disc or a DLC disc, then returns a Disc that owns the descriptor. start() hands
 * that Disc to a new IsoImport, publishes it as current and runs run() on its own thread. run()
 * fills the staging folder, hashes default.xex for a game disc, then moves the tree into the
 * target, while UI threads poll the volatile progress fields and may call cancel(). The Disc is
 * closed when run() ends, whatever the outcome.
 */
package com.zenteto.android;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Extraction of a disc image (.iso) into a target folder. Disc 1 is copied
 * with its directory structure (without $SystemUpdate); for disc 2 the DLC
 * packages under content/ are stored flat.
 *
 * The ISO is read in place with {@link XdvdfsReader}; files are written to
 * the staging folder "&lt;target&gt;.import" beside the target. The staging
 * folder is removed on failure or cancellation and moved into the target
 * only after the copy completed.
 *
 * Runs on a dedicated thread.
 */
final class IsoImport {
    /** Free space the import needs on top of the content size. */
    static final long SPACE_MARGIN = 256L << 20;
    /** default.xex sha256 the copy is checked against; empty = not checked. */
    static final String TESTED_XEX_SHA256 = "";
    /** Title id of Dark Souls II. */
    static final long TITLE_ID = 0x465307E4L;
    /** default.xex larger than this is not hashed when the disc is opened. */
    private static final long MAX_XEX_BYTES = 64L << 20;

    /**
     * Decides placement in run(): GAME keeps the disc paths below the target, and DLC stores each
     * file under its bare name.
     */
    enum Kind { GAME, DLC }

    /**
     * RUNNING and CLEANING are in-progress states; finished() treats only DONE, FAILED and
     * CANCELLED as final.
     */
    enum State { RUNNING, CLEANING, DONE, FAILED, CANCELLED }

    /** An opened, validated disc image; close() releases descriptor and stream. */
    static final class Disc implements AutoCloseable {
        final ParcelFileDescriptor descriptor;
        final FileInputStream stream;
        /**
         * Built on the stream's channel, so it can read file data only until close() closes the
         * stream.
         */
        final XdvdfsReader reader;
        /** Entries to copy, in disc order (the kind decides the placement). */
        final List<XdvdfsReader.Entry> entries;
        final Kind kind;
        /** DLC package name, empty for a game disc. */
        final String packageName;
        /**
         * For a DLC disc this holds the default.xex title id if such a file exists, otherwise -1.
         */
        final long titleId;
        /** default.xex sha256 (empty unless kind == GAME). */
        final String xexSha256;
        final long totalBytes;
        /** Number of payload files (dirs excluded). */
        final int fileCount;

        private Disc(ParcelFileDescriptor descriptor, FileInputStream stream,
                     XdvdfsReader reader, List<XdvdfsReader.Entry> entries,
                     Kind kind, String packageName, long titleId,
                     String xexSha256) {
            this.descriptor = descriptor;
            this.stream = stream;
            this.reader = reader;
            this.entries = entries;
            this.kind = kind;
            this.packageName = packageName;
            this.titleId = titleId;
            this.xexSha256 = xexSha256;
            // Only files are summed, so directory entries add nothing to the progress total; a DLC
            // list already holds only files.
            long total = 0;
            int files = 0;
            for (XdvdfsReader.Entry e : entries) {
                if (!e.isDir) {
                    total += e.size;
                    files++;
                }
            }
            this.totalBytes = total;
            this.fileCount = files;
        }

        @Override
        public void close() {
            // Each close is tried on its own, so a failing stream close still lets the descriptor
            // close.
            try { stream.close(); } catch (IOException e) { /* best effort */ }
            try { descriptor.close(); } catch (IOException e) { /* best effort */ }
        }
    }

    private final Disc disc;
    final File target;
    final Kind kind;
    final long totalBytes;
    /** Written by the import thread. */
    volatile long doneBytes;
    /**
     * Written by the import thread and read by UI threads; volatile makes each new value visible
     * without locking.
     */
    volatile State state = State.RUNNING;
    volatile String message;
    volatile String currentFile = "";
    /**
     * Set by cancel() from any thread and polled before each entry and after every copied chunk.
     */
    private volatile boolean cancelRequested;

    /** The running or last import; cleared by clearFinished(). */
    private static volatile IsoImport current;

    /**
     * The DLC package name if the bytes start a CON/LIVE/PIRS package that
     * carries the Dark Souls II title id at 0x360, else null. The name is
     * read from the UTF-16BE field at 0x411.
     */
    static String dlcPackageName(byte[] head) {
        // The buffer must reach past the 128-byte name field, so it needs at least 0x411 + 128 =
        // 1169 bytes; null or shorter input is not a package.
        if (head == null || head.length < 0x411 + 128) return null;
        String magic = new String(head, 0, 4, StandardCharsets.US_ASCII);
        if (!magic.equals("CON ") && !magic.equals("LIVE")
                && !magic.equals("PIRS")) return null;
        // ByteBuffer reads big-endian by default; the mask turns the signed int into an unsigned
        // value so it compares correctly with the long TITLE_ID.
        long titleId = ByteBuffer.wrap(head, 0x360, 4).getInt()
                & 0xFFFFFFFFL;
        if (titleId != TITLE_ID) return null;
        // 128 bytes of UTF-16BE decode to at most 64 chars; the name is cut at the first NUL, and
        // a blank name falls back to a generic label.
        String name = new String(head, 0x411, 128,
                StandardCharsets.UTF_16BE);
        int nul = name.indexOf('\0');
        if (nul >= 0) name = name.substring(0, nul);
        name = name.trim();
        return name.isEmpty() ? "DLC package" : name;
    }

    /**
     * Opens and validates the selected image: disc 1 by the title id of its
     * default.xex, disc 2 by its DS2 DLC packages (see dlcPackageName).
     * Everything opened is closed again when this throws.
     */
    static Disc open(Context context, Uri uri) throws IOException {
        // Opened read-only; the content resolver can return null, which is turned into an
        // IOException.
        ParcelFileDescriptor pfd = context.getContentResolver()
            .openFileDescriptor(uri, "r");
        if (pfd == null) throw new IOException("The file could not be opened.");
        FileInputStream stream = new FileInputStream(pfd.getFileDescriptor());
        try {
            // Probe that the channel supports size and positioning before
            // any parsing.
            FileChannel ch = stream.getChannel();
            try {
                ch.size();
                ch.position(0);
            } catch (IOException cannotPread) {
                // Replaces the low-level error with a message the user can act on.
                throw new IOException("This file cannot be read directly. "
                    + "Copy the ISO to the device storage or SD card and "
                    + "pick it there.");
            }
            XdvdfsReader reader;
            try {
                // Any parse failure is reported as "not a disc image", and the reader's own
                // message is dropped.
                reader = new XdvdfsReader(ch);
            } catch (IOException notDisc) {
                throw new IOException("This is not an Xbox 360 disc image "
                    + "(ISO).");
            }
            // Copied into an ArrayList so removeIf can filter it; $SystemUpdate paths are dropped
            // before both classification and copying.
            List<XdvdfsReader.Entry> entries = new ArrayList<>(reader.entries());
            // The system update partition is never copied.
            entries.removeIf(e -> e.path.startsWith("$SystemUpdate"));
            XdvdfsReader.Entry xex = XdvdfsReader.find(entries, "default.xex");
            boolean hasXex = xex != null && !xex.isDir;
            // Only the first 1 << 16 = 65536 bytes of default.xex are read to find its title id;
            // without a default.xex file the id is -1.
            long titleId = hasXex
                ? XdvdfsReader.xexTitleId(reader.head(xex, 1 << 16))
                : -1;
            if (titleId == TITLE_ID) {
                String sha = "";
                // The file is hashed in memory only if it is at most MAX_XEX_BYTES (64 MiB), which
                // also keeps the int cast exact; larger files get an empty hash here.
                if (xex.size <= MAX_XEX_BYTES) {
                    sha = sha256(reader.head(xex, (int) xex.size));
                }
                return new Disc(pfd, stream, reader, entries, Kind.GAME, "",
                    titleId, sha);
            }
            // Not disc 1: accept disc 2 only as a DS2 DLC package – any content/
            // file of at least package size whose package header passes
            // dlcPackageName.
            List<XdvdfsReader.Entry> dlc = new ArrayList<>();
            String packageName = "";
            for (XdvdfsReader.Entry e : entries) {
                // A content/ file counts only if it is at least 0x100000 bytes (1 MiB) long; the
                // prefix is compared in lower case, so Content/ also matches.
                if (e.isDir || e.size < 0x100000 || !e.path.toLowerCase(
                        Locale.ROOT).startsWith("content/")) continue;
                // 0x500 = 1280 bytes covers the 1169 bytes that dlcPackageName needs.
                String name = dlcPackageName(reader.head(e, 0x500));
                if (name == null) continue;
                dlc.add(e);
                // The first accepted package names the disc; any later packages are still copied.
                if (packageName.isEmpty()) packageName = name;
            }
            if (!dlc.isEmpty()) {
                return new Disc(pfd, stream, reader, dlc, Kind.DLC,
                    packageName, titleId, "");
            }
            // Reached only when no package was accepted; a disc whose default.xex has another
            // title id is still returned as a game disc, with an empty hash.
            if (!hasXex) {
                throw new IOException("This disc has no default.xex and no "
                    + "Dark Souls II DLC package, so it is neither disc 1 nor "
                    + "disc 2 of the game.");
            }
            return new Disc(pfd, stream, reader, entries, Kind.GAME, "",
                titleId, "");
        } catch (IOException | RuntimeException e) {
            try {
                stream.close();
            } catch (IOException ignored) { /* best effort */ }
            pfd.close();
            throw e;
        }
    }

    private IsoImport(Disc disc, File target) {
        this.disc = disc;
        this.target = target;
        this.kind = disc.kind;
        this.totalBytes = disc.totalBytes;
    }

    static IsoImport current() {
        return current;
    }

    /**
     * Only a finished import is dropped, so a running one stays reachable through current() for
     * progress and cancel.
     */
    static void clearFinished() {
        IsoImport i = current;
        if (i != null && i.finished()) current = null;
    }

    boolean finished() {
        State s = state;
        return s == State.DONE || s == State.FAILED || s == State.CANCELLED;
    }

    /**
     * Only sets the flag; the import thread notices it at the next entry or chunk, deletes staging
     * and ends in CANCELLED.
     */
    void cancel() {
        cancelRequested = true;
    }

    static IsoImport start(Disc disc, File target) {
        IsoImport i = new IsoImport(disc, target);
        // Published before the thread starts, so current() returns this import at once; it
        // replaces whatever import was current before.
        current = i;
        Thread t = new Thread(i::run, "ISO import");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
        return i;
    }

    /** The per-target staging folder (sibling of the target). */
    static File stagingDir(File target) {
        // For example, target /storage/Games/DS2 gives /storage/Games/DS2.import in the same
        // parent folder.
        return new File(target.getParentFile(), target.getName() + ".import");
    }

    private void run() {
        File staging = stagingDir(target);
        try {
            // Labeled block: break importing leaves after a cancel or a hash mismatch
            // without reaching the DONE assignment, and still passes through finally.
            importing: {
                // Leftovers from an earlier import are removed first; deleteRecursively ignores
                // failures, so exists() is checked afterwards.
                deleteRecursively(staging);
                if (staging.exists()) {
                    throw new IOException("Cannot clear " + staging);
                }
                if (!staging.mkdirs()) {
                    throw new IOException("Cannot create " + staging);
                }
                // One 8 MiB (1 << 23) direct buffer is reused for every file copy.
                ByteBuffer transfer = ByteBuffer.allocateDirect(1 << 23);
                for (XdvdfsReader.Entry e : disc.entries) {
                    // A break here or further down leads to the cancel branch after the loop.
                    if (cancelRequested) break;
                    // Placement: a game disc keeps its paths, a DLC image is
                    // stored flat.
                    String rel = kind == Kind.DLC
                        ? e.path.substring(e.path.lastIndexOf('/') + 1)
                        : e.path;
                    // inside() rejects disc paths that would resolve outside staging; for DLC only
                    // the part after the last '/' is kept, e.g. content/x/pkg becomes pkg.
                    File dir = inside(staging, rel);
                    // Game-disc directories are created even when they are empty.
                    if (e.isDir) {
                        if (!dir.isDirectory() && !dir.mkdirs()) {
                            throw new IOException("Cannot create " + dir);
                        }
                        continue;
                    }
                    // Shown to the UI while this file copies; it is cleared after the loop.
                    currentFile = e.path;
                    File parent = dir.getParentFile();
                    // Parents are created here too, since a file entry does not depend on a
                    // preceding directory entry.
                    if (parent != null && !parent.isDirectory()
                            && !parent.mkdirs()) {
                        throw new IOException("Cannot create " + parent);
                    }
                    boolean ok;
                    // try-with-resources closes the output file even when copy throws.
                    try (FileOutputStream out = new FileOutputStream(dir)) {
                        // The callback adds each chunk size to doneBytes and returns false once
                        // cancel was requested; a false result is treated as a mid-file cancel.
                        ok = disc.reader.copy(e, out.getChannel(), transfer,
                            n -> {
                                doneBytes += n;
                                return !cancelRequested;
                            });
                    }
                    if (!ok) break; // cancelled mid-file
                }
                // Both cancel paths land here; deleting staging also removes a partly written
                // file, and the target is left untouched.
                if (cancelRequested) {
                    finishCleaning(staging, State.CANCELLED, null);
                    break importing;
                }
                currentFile = "";
                String sha = "";
                if (kind == Kind.GAME) {
                    // xexName finds the copied default.xex in whatever letter case the disc used;
                    // if the staging root has none, FileInputStream throws and the import fails.
                    sha = sha256(new File(staging, xexName(staging)));
                }
                // Checked before the move: on mismatch the target folder
                // keeps its old state.
                if (kind == Kind.GAME && !TESTED_XEX_SHA256.isEmpty()
                        && !TESTED_XEX_SHA256.equals(sha)) {
                    finishCleaning(staging, State.FAILED, "default.xex was "
                        + "not copied intact (sha256 " + sha.substring(0, 16)
                        + "…). Try again; if it fails again, copy the ISO to "
                        + "the device's internal storage and import it from "
                        + "there.");
                    break importing;
                }
                // The target only changes once everything is staged and checked, and DONE is set
                // only after the move succeeds.
                moveIntoPlace(staging, target);
                message = null;
                state = State.DONE;
            }
        } catch (IOException | RuntimeException e) {
            // Exceptions without a message fall back to toString(), so msg is never null.
            String msg = e.getMessage() != null
                ? e.getMessage() : e.toString();
            // Errno names in the text (no space, access denied, read-only file system) add a hint
            // about free space and permissions.
            if (msg.contains("ENOSPC") || msg.contains("EACCES")
                    || msg.contains("EROFS")) {
                msg += "\nCheck the free space and that the folder is "
                    + "writable.";
            }
            // Any failure, including one inside moveIntoPlace, removes staging and ends in FAILED
            // with the message.
            finishCleaning(staging, State.FAILED, msg);
        } finally {
            // Closes the image whatever the outcome, so the descriptor is released once run()
            // returns.
            disc.close();
        }
    }

    /** The file rel names below base; rejects names that leave base. */
    private static File inside(File base, String rel) throws IOException {
        File f = new File(base, rel);
        // Canonical paths resolve .. and symbolic links before the prefix test; for example, rel
        // ../x ends up beside base and is rejected.
        String basePath = base.getCanonicalPath();
        String path = f.getCanonicalPath();
        // The separator is appended so a sibling such as DS2.import2 does not pass as inside
        // DS2.import.
        if (!path.equals(basePath)
                && !path.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid path on the disc: " + rel);
        }
        return f;
    }

    private void finishCleaning(File staging, State state, String message) {
        // CLEANING is not final, so finished() stays false while the staging tree is deleted.
        this.state = State.CLEANING;
        deleteRecursively(staging);
        // message is written before the final state; since both are volatile, a reader that sees
        // the final state also sees this message.
        this.message = message;
        this.state = state;
    }

    private static String xexName(File dir) {
        // list() returns null if dir cannot be read; the fallback name then leads to a
        // missing-file error in sha256.
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.equalsIgnoreCase("default.xex")) return name;
            }
        }
        return "default.xex";
    }

    /**
     * Moves the staged tree onto the target folder (rename when the target
     * does not exist yet, otherwise merging entry by entry). default.xex
     * moves last, after its siblings.
     */
    static void moveIntoPlace(File staging, File target) throws IOException {
        // A single rename moves everything when the target is new; if that fails, the target is
        // created and the merge below runs.
        if (!target.exists()) {
            if (staging.renameTo(target)) return;
            if (!target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
        }
        File[] children = staging.listFiles();
        if (children == null) throw new IOException("Cannot list " + staging);
        File xex = null;
        // Merging is one level deep: each top-level entry replaces its namesake in the target as a
        // whole, so a staged folder replaces the existing folder of that name.
        for (File child : children) {
            if (child.getName().equalsIgnoreCase("default.xex")) {
                xex = child;
            } else {
                moveReplacing(child, new File(target, child.getName()));
            }
        }
        // Because default.xex comes last, an exception earlier in the merge leaves it unmoved.
        if (xex != null) moveReplacing(xex, new File(target, xex.getName()));
        deleteRecursively(staging);
    }

    private static void moveReplacing(File from, File to) throws IOException {
        // The destination is deleted first, because File.renameTo can fail when the destination
        // exists.
        deleteRecursively(to);
        if (!from.renameTo(to)) {
            throw new IOException("Cannot move " + from + " to " + to);
        }
    }

    /** Deletes a file or a whole directory tree. */
    static void deleteRecursively(File f) {
        // Failures are silent: undeletable entries stay in place, and callers that need certainty
        // check exists() afterwards.
        if (f == null || !f.exists()) return;
        // listFiles() returns null on an I/O error; in that case only the node itself is tried.
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        f.delete();
    }

    static String sha256(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // Reads in 1 MiB chunks; read returns -1 at the end of the stream, which ends the loop.
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buf)) > 0;) md.update(buf, 0, n);
        }
        return hex(md);
    }

    static String sha256(byte[] data) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        md.update(data);
        return hex(md);
    }

    private static String hex(MessageDigest md) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
        for (byte b : md.digest()) sb.append(String.format(Locale.ROOT,
            "%02x", b & 0xff));
        return sb.toString();
    }

    static String gigabytes(long bytes) {
        // Decimal gigabytes: 7500000000 bytes gives "7.50 GB", and Locale.ROOT keeps the dot as
        // the decimal separator.
        return String.format(Locale.ROOT, "%.2f GB", bytes / 1e9);
    }
}
