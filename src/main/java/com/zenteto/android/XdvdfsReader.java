package com.zenteto.android;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Random-access reader for an Xbox disc image's XDVDFS tree: the descriptor lives at
 * {@code base+0x10000}, the root is a binary-tree directory listing at {@code sector},
 * each record a left/right pair plus sector, byte size, attributes, a name length and
 * an ASCII name. Reads use absolute {@code read(ByteBuffer, position)} so they never
 * depend on the channel's position.
 */
final class XdvdfsReader {
    static final int SECTOR = 2048;
    /** Written data is forced to disk after this many unsynced bytes. */
    private static final long SYNC_BYTES = 64 << 20;
    private static final int MAX_DEPTH = 64; // caps recursion on a malformed tree
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    /** Candidate partition bases, tried in order. */
    static final long[] BASES = {0x2080000L, 0xFD90000L, 0x18300000L, 0x00000000L};

    final long base, rootSector, rootSize;
    private final FileChannel channel;
    private long unsynced;

    XdvdfsReader(FileChannel ch) throws IOException {
        channel = ch;
        base = findBase(ch);
        // The root sector and size follow the 20-byte magic as two little-endian 32-bit values.
        ByteBuffer b = read(base + 0x10000L + 20, 8);
        if (b.remaining() < 8) throw new IOException("Truncated volume descriptor");
        rootSector = b.getInt() & 0xFFFFFFFFL;
        rootSize = b.getInt() & 0xFFFFFFFFL;
    }

    /** The first candidate base whose volume descriptor carries the XDVDFS magic. */
    static long findBase(FileChannel ch) throws IOException {
        byte[] m = new byte[MAGIC.length];
        for (long b : BASES) {
            ByteBuffer dst = ByteBuffer.wrap(m);
            long off = b + 0x10000L;
            while (dst.hasRemaining() && ch.read(dst, off + dst.position()) >= 0) ;
            if (!dst.hasRemaining() && Arrays.equals(m, MAGIC)) return b;
        }
        throw new IOException("No XDVDFS volume descriptor found");
    }

    private ByteBuffer read(long off, int len) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining() && channel.read(b, off + b.position()) >= 0) ;
        b.flip();
        return b;
    }

    List<Entry> entries() throws IOException {
        List<Entry> all = new ArrayList<>();
        walkDir(rootSector, rootSize, "", all, 0);
        return all;
    }

    private void walkDir(long sector, long size, String dirPath, List<Entry> out, int depth) throws IOException {
        if (size == 0) return;
        if (depth > MAX_DEPTH) throw new IOException("Directory tree too deep at " + dirPath);
        // The cap keeps the int cast and the buffer allocation bounded.
        if (size > (64L << 20)) throw new IOException("Directory too large at " + dirPath);
        ByteBuffer dt = read(base + sector * SECTOR, (int) size);
        List<Entry> children = new ArrayList<>();
        // The seen set is per listing, since left/right offsets are relative to this directory's
        // bytes.
        visit(dt, 0, dirPath, new HashSet<>(), children);
        for (Entry e : children) {
            out.add(e);
            if (e.isDir)
                walkDir(e.sector, e.size, e.path + "/", out, depth + 1);
        }
    }

    private static void visit(ByteBuffer dt, int offset, String dirPath, Set<Integer> seen, List<Entry> out) throws IOException {
        // Revisiting an offset would loop on a cyclic tree. 14 bytes is the fixed record header
        // before the name.
        if (!seen.add(offset) || offset + 14 > dt.limit()) return;
        int left = dt.getShort(offset) & 0xFFFF, right = dt.getShort(offset + 2) & 0xFFFF;
        if (left == 0xFFFF && right == 0xFFFF) return; // empty-dir sentinel
        long sec = dt.getInt(offset + 4) & 0xFFFFFFFFL, size = dt.getInt(offset + 8) & 0xFFFFFFFFL;
        int attr = dt.get(offset + 12) & 0xFF;
        // The name length is clipped to the listing's end, so it is never negative and never reads
        // past the buffer.
        int nameLen = Math.min(offset + 14 + (dt.get(offset + 13) & 0xFF), dt.limit()) - offset - 14;
        byte[] nb = new byte[nameLen];
        for (int i = 0; i < nb.length; i++) nb[i] = dt.get(offset + 14 + i);
        String name = new String(nb, StandardCharsets.US_ASCII);
        // Hostile image: a traversal name would write outside the destination subtree.
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.indexOf('/') >= 0
                || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0)
            throw new IOException("Bad file name in disc image: " + dirPath + name);
        // Child links are in 4-byte units. Left, self, right yields the records in tree order.
        if (left != 0) visit(dt, left * 4, dirPath, seen, out);
        // Attribute bit 0x10 marks a directory.
        out.add(new Entry(dirPath + name, sec, size, (attr & 0x10) != 0));
        if (right != 0) visit(dt, right * 4, dirPath, seen, out);
    }

    static Entry find(List<Entry> index, String path) {
        // Linear and case-insensitive; the first match wins.
        for (Entry e : index) if (e.path.equalsIgnoreCase(path)) return e;
        return null;
    }

    byte[] head(Entry e, int max) throws IOException {
        // Returns fewer than max bytes if the entry is smaller or the image ends early.
        ByteBuffer b = read(base + e.sector * SECTOR, (int) Math.min(e.size, max));
        byte[] h = new byte[b.remaining()];
        b.get(h);
        return h;
    }

    interface Progress {
        boolean onBytes(long bytes);
    }

    /**
     * Streams an entry's bytes to {@code out} through the caller-owned {@code buf}, forcing
     * the output to disk every {@link #SYNC_BYTES}. Returns whether the whole entry was
     * copied (false: {@code progress} asked to stop).
     */
    boolean copy(Entry e, FileChannel out, ByteBuffer buf, Progress progress) throws IOException {
        long off = base + e.sector * SECTOR;
        for (long left = e.size; left > 0; ) {
            buf.clear();
            // Only the final chunk is shortened so no bytes beyond the entry are read.
            if (left < buf.capacity()) buf.limit((int) left);
            while (buf.hasRemaining()) if (channel.read(buf, off + buf.position()) < 0)
                    throw new IOException("Disc image ends inside " + e.path);
            buf.flip();
            int n = buf.remaining();
            while (buf.hasRemaining()) out.write(buf);
            off += n;
            left -= n;
            // The unsynced count lives on the reader, so it carries over between copy calls.
            if ((unsynced += n) >= SYNC_BYTES) {
                out.force(false);
                unsynced = 0;
            }
            // A stop request leaves a partly written output behind.
            if (progress != null && !progress.onBytes(n)) return false;
        }
        return true;
    }

    /** The title id from an XEX2 buffer's execution info header, or -1 when the buffer is
     *  too short or the header is malformed. */
    static long xexTitleId(byte[] xex) {
        ByteBuffer b = ByteBuffer.wrap(xex).order(ByteOrder.BIG_ENDIAN);
        // Rejects buffers shorter than the header or without the expected magic at offset 0.
        if (xex.length < 0x18 || b.getInt(0) != 0x58455832) return -1;
        // The header count sits at 0x14, with 8-byte header entries starting at 0x18.
        long count = b.getInt(0x14) & 0xFFFFFFFFL;
        for (long i = 0; i < count; i++) {
            int p = (int) (0x18 + 8 * i);
            if (p + 8 > xex.length) return -1;
            if (b.getInt(p) == 0x40006) { // execution info
                long field = b.getInt(p + 4) & 0xFFFFFFFFL;
                // The execution info needs 16 bytes at field; the title id is read from its last
                // 4.
                if (16 + field > xex.length) return -1;
                return b.getInt((int) field + 12) & 0xFFFFFFFFL;
            }
        }
        return -1;
    }

    static final class Entry {
        final String path;
        final long sector, size;
        final boolean isDir;

        Entry(String path, long sector, long size, boolean isDir) {
            this.path = path;
            this.sector = sector;
            this.size = size;
            this.isDir = isDir;
        }
    }
}
