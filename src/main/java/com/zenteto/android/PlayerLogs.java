package com.zenteto.android;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Player-facing log handling: a README in the log folder, a java-crash-<ms>.txt writer for
 * Java-thread crashes, a device line, a media scan of the log files, and "save logs" zip exports.
 */
final class PlayerLogs {
    /**
     * Static helpers only; never instantiated.
     */
    private PlayerLogs() {}

    static final String README = "README.txt";
    static final String DIRECTORY = "logs";
    static final String FRAME_CAPTURE = "frame_capture";

    /** Newest java-crash-<ms>.txt files kept; on overflow the oldest are deleted. */
    static final int JAVA_CRASHES_KEPT = 5;

    /** Newest runtime-<ms>.log files a save-logs export carries. */
    static final int RUNTIME_LOGS_EXPORTED = 3;
    /** ds2 game logs a save-logs export carries. */
    static final int GAME_LOGS_EXPORTED = 5;
    /** Byte budget for an export meant to fit a GitHub attachment. */
    static final long GITHUB_ATTACHMENT_BUDGET = 23L * 1024 * 1024;

    /** Log-shaped files in the log folder that get handed to the media scanner. */
    private static final Pattern LOG_FILE =
            Pattern.compile("ds2(\\.\\d+)?\\.log|ds2_wd_last\\.txt|runtime-\\d+\\.log|shader-\\d+\\.jsonl"
                    + "|native-stderr(\\.previous)?\\.log|java-crash-\\d+\\.txt|README\\.txt");

    private static final Pattern JAVA_CRASH = Pattern.compile("java-crash-(\\d+)\\.txt");
    private static final Pattern RUNTIME_LOG = Pattern.compile("runtime-(\\d+)\\.log");
    private static final Pattern GAME_LOG = Pattern.compile("ds2(?:\\.(\\d+))?\\.log");
    /**
     * Sidecars exported whole. Runtime and game logs are matched separately so their counts can be
     * capped; README and shader files are never exported.
     */
    private static final Pattern EXPORTED =
            Pattern.compile("ds2_wd_last\\.txt|native-stderr(\\.previous)?\\.log|java-crash-\\d+\\.txt");

    static final String README_TEXT =
            "Dark Souls II (Android port) logs. For a bug report, use CTRL -> Save logs in the game (a zip\n"
            + "you can attach from the phone), or copy ds2*.log and ds2_wd_last.txt from here over USB.\n"
            + "Open the app once after a crash so a PC sees the complete files.\n";

    static File directory(Context context) {
        final File external = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so logs fall back
        // to internal storage.
        return new File(external != null ? external : context.getFilesDir(), DIRECTORY);
    }

    /** One line describing the device, its Android version, SoC and ABI. */
    static String deviceDescription() {
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31, so older devices report
        // Build.HARDWARE.
        final String soc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : Build.HARDWARE;
        final String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "?";
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")"
                + " android=" + Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT
                + " soc=" + soc + " abi=" + abi;
    }

    /** Log-shaped files to hand to the media scanner, sorted by name. */
    static List<File> scannable(File directory) {
        final File[] listed = directory.listFiles();
        final List<File> files = new ArrayList<>();
        if (listed == null) return files;
        for (File f : listed) if (f.isFile() && LOG_FILE.matcher(f.getName()).matches()) files.add(f);
        Collections.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
        return files;
    }

    /** The java-crash-<ms>.txt files to delete, oldest first, so at most {@code keep} survive. */
    static List<File> staleJavaCrashes(File directory, int keep) {
        final File[] listed = directory.listFiles();
        final List<File> crashes = new ArrayList<>();
        if (listed != null) for (File f : listed)
            if (f.isFile() && JAVA_CRASH.matcher(f.getName()).matches()) crashes.add(f);
        // Ascending by timestamp, so the oldest come first. A name whose digits overflow a long
        // sorts as newest and is never chosen for deletion.
        Collections.sort(crashes, (a, b) -> Long.compare(timestamp(a), timestamp(b)));
        // Returns a view of the sorted list. With 7 crashes and keep = 5, the 2 oldest are
        // returned.
        return crashes.size() > keep ? crashes.subList(0, crashes.size() - keep) : Collections.emptyList();
    }

    /** <ms> from a java-crash file name; 0 when it doesn't match, Long.MAX_VALUE when it can't be parsed. */
    private static long timestamp(File file) {
        final Matcher m = JAVA_CRASH.matcher(file.getName());
        try { return m.matches() ? Long.parseLong(m.group(1)) : 0L; }
        catch (NumberFormatException e) { return Long.MAX_VALUE; }
    }

    /** A save-logs export: crash sidecars, bounded runtime and game logs, then any frame captures. */
    static List<File> exportable(File directory) {
        final File[] listed = directory.listFiles();
        final List<File> runtime = new ArrayList<>();
        final List<File> game = new ArrayList<>();
        final List<File> result = new ArrayList<>();
        if (listed != null) {
            for (File f : listed) {
                if (!f.isFile()) continue;
                if (RUNTIME_LOG.matcher(f.getName()).matches()) runtime.add(f);
                else if (GAME_LOG.matcher(f.getName()).matches()) game.add(f);
                else if (EXPORTED.matcher(f.getName()).matches()) result.add(f);
            }
            // Newest first, so the export takes the three most recent runtime logs.
            Collections.sort(runtime, (a, b) -> Long.compare(runtimeStamp(b), runtimeStamp(a)));
            result.addAll(runtime.subList(0, Math.min(RUNTIME_LOGS_EXPORTED, runtime.size())));
            // Game logs with the lowest rotation index first.
            Collections.sort(game, (a, b) -> Long.compare(gameLogIndex(a), gameLogIndex(b)));
            // ds2.log first, then ds2.1.log, ds2.2.log and so on, up to five files.
            result.addAll(game.subList(0, Math.min(GAME_LOGS_EXPORTED, game.size())));
            // Only the non-capture files are sorted by name. Captures are appended after them.
            Collections.sort(result, (a, b) -> a.getName().compareTo(b.getName()));
            // Only plain files directly inside frame_capture are taken, not nested folders.
            final File[] captures = new File(directory, FRAME_CAPTURE).listFiles();
            if (captures != null) {
                final List<File> cs = new ArrayList<>();
                for (File c : captures) if (c.isFile()) cs.add(c);
                Collections.sort(cs, (a, b) -> a.getName().compareTo(b.getName()));
                result.addAll(cs);
            }
        }
        return result;
    }

    /** ds2.log is index 0; ds2.N.log is index N. */
    private static long gameLogIndex(File file) {
        final Matcher m = GAME_LOG.matcher(file.getName());
        // group(1) is null for the plain ds2.log.
        if (!m.matches() || m.group(1) == null) return 0;
        try { return Long.parseLong(m.group(1)); }
        catch (NumberFormatException e) { return Long.MAX_VALUE; }
    }

    /** The export's file name, dated. */
    static String exportName(Date date) {
        // Locale.US keeps the digits ASCII whatever the device language.
        return "DS2-logs-" + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(date) + ".zip";
    }

    /** The <ms> from a runtime-<ms>.log, parsed as a number so the order is numeric. */
    private static long runtimeStamp(File log) {
        final Matcher m = RUNTIME_LOG.matcher(log.getName());
        try { return m.matches() ? Long.parseLong(m.group(1)) : 0L; }
        catch (NumberFormatException ignored) { return 0L; }
    }

    /**
     * Zip {@code files} with a device.txt line, written to {@code out}. Streams file by file so no
     * log is buffered whole on the heap.
     */
    static void exportZip(List<File> files, String device, OutputStream out) throws IOException {
        // An unlimited budget means frame captures are always included.
        exportZip(files, device, out, Long.MAX_VALUE);
    }

    /**
     * Returns whether every file fit. Frame captures are written last and only when the bytes already
     * emitted plus their size stay within {@code budget}; otherwise a note replaces them.
     */
    static boolean exportZip(List<File> files, String device, OutputStream out, long budget) throws IOException {
        boolean allIncluded = true;
        // A one-element array so the anonymous stream can add to the count. It counts compressed
        // bytes reaching out.
        final long[] emitted = {0};
        final FilterOutputStream measured = new FilterOutputStream(out) {
            @Override public void write(int b) throws IOException { this.out.write(b); emitted[0]++; }
            // FilterOutputStream would otherwise forward an array one byte at a time through
            // write(int).
            @Override public void write(byte[] b, int off, int len) throws IOException {
                this.out.write(b, off, len);
                emitted[0] += len;
            }
        };
        final ZipOutputStream zip = new ZipOutputStream(measured);
        zip.putNextEntry(new ZipEntry(DIRECTORY + "/device.txt"));
        zip.write((device + "\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        final byte[] buffer = new byte[65536];
        final List<File> deferredCaptures = new ArrayList<>();
        long capturesSize = 0;
        for (File log : files) {
            // Captures are recognized by their parent folder, wherever they sit in the list, and
            // are written after every other file.
            if (log.getParentFile() != null && log.getParentFile().getName().equals(FRAME_CAPTURE)) {
                deferredCaptures.add(log);
                capturesSize += log.length();
                continue;
            }
            putFile(zip, log, DIRECTORY + "/" + log.getName(), buffer);
        }
        if (!deferredCaptures.isEmpty()) {
            // After closeEntry the previous entries are fully emitted, so the check covers them.
            // The central directory written at finish is not counted, and captures are measured
            // uncompressed.
            if (emitted[0] + capturesSize <= budget) {
                for (File log : deferredCaptures)
                    putFile(zip, log, DIRECTORY + "/" + FRAME_CAPTURE + "/" + log.getName(), buffer);
            } else {
                zip.putNextEntry(new ZipEntry(DIRECTORY + "/frame_capture_left_out.txt"));
                // Whole MiB, rounded down. 31,457,280 bytes reads as 30, and anything under 1 MiB
                // reads as 0.
                zip.write(("A frame capture of " + (capturesSize >> 20) + " MB was left out"
                        + " to keep this zip under GitHub's attachment limit;"
                        + " CTRL -> Save logs for a bug report includes it.\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                allIncluded = false;
            }
        }
        // Writes the central directory without closing out; the caller still owns and closes the
        // stream.
        zip.finish();
        zip.flush();
        return allIncluded;
    }

    private static void putFile(ZipOutputStream zip, File log, String entry, byte[] buffer) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        try (InputStream in = new FileInputStream(log)) {
            for (int n; (n = in.read(buffer)) > 0; ) zip.write(buffer, 0, n);
        }
        zip.closeEntry();
    }

    /**
     * The diagnostic-log setting as persisted in settings.ini: off only when a
     * diagnostic_log=0 line is present, on otherwise.
     */
    static boolean debugLogEnabled(Context context) {
        final File settings = new File(new File(context.getFilesDir(), "config"), "settings.ini");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(settings), StandardCharsets.UTF_8))) {
            // Only an exact diagnostic_log=0 after trimming turns logging off. Spaces around '='
            // do not count.
            for (String line; (line = reader.readLine()) != null; )
                if (line.trim().equals("diagnostic_log=0")) return false;
        } catch (IOException ignored) {
            // No settings file yet (or unreadable): treated as on.
        }
        return true;
    }

    /** Write the README and tell the media provider about every existing log file. */
    static void publish(Context context) {
        final File dir = directory(context);
        dir.mkdirs();
        final File readme = new File(dir, README);
        // An existing README is left untouched.
        if (!readme.exists()) write(readme, README_TEXT);
        final List<File> scannable = scannable(dir);
        if (scannable.isEmpty()) return;
        final String[] paths = new String[scannable.size()];
        for (int i = 0; i < paths.length; i++) paths[i] = scannable.get(i).getAbsolutePath();
        // Null MIME types let the scanner infer them. With no callback, the scan result is not
        // awaited.
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }

    /** Route Java-thread crashes to logs/java-crash-<ms>.txt. */
    static synchronized void installCrashHandler(Context context) {
        final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Prevents wrapping an installed CrashWriter in another one, which would write each crash
        // twice.
        if (current instanceof CrashWriter) return; // already installed
        Thread.setDefaultUncaughtExceptionHandler(new CrashWriter(directory(context), current));
    }

    /** Device line, thread name and stack trace of a crash. */
    static String crashReport(Thread thread, Throwable throwable, String device) {
        final StringWriter trace = new StringWriter();
        final PrintWriter out = new PrintWriter(trace);
        out.println("device: " + device);
        out.println("thread: " + thread.getName());
        throwable.printStackTrace(out);
        out.flush();
        return trace.toString();
    }

    /** Best effort: write errors are ignored. */
    private static void write(File target, String body) {
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    private static final class CrashWriter implements Thread.UncaughtExceptionHandler {
        private final File directory;
        private final Thread.UncaughtExceptionHandler previous;

        CrashWriter(File directory, Thread.UncaughtExceptionHandler previous) {
            this.directory = directory;
            this.previous = previous;
        }

        @Override public void uncaughtException(Thread thread, Throwable throwable) {
            // Any failure while writing is swallowed so the previous handler still receives the
            // crash.
            try {
                directory.mkdirs();
                // The millisecond stamp orders crashes for staleJavaCrashes. Two crashes in the
                // same millisecond would share one file.
                write(new File(directory, "java-crash-" + System.currentTimeMillis() + ".txt"),
                        crashReport(thread, throwable, deviceDescription()));
                // Cap after the write so the newest crash is among those kept.
                for (File stale : staleJavaCrashes(directory, JAVA_CRASHES_KEPT)) stale.delete();
            } catch (Throwable ignored) {
            }
            // Hand the crash on to the previous handler.
            if (previous != null) previous.uncaughtException(thread, throwable);
        }
    }
}
