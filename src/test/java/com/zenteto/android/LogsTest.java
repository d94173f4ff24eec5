/*
 * Robolectric tests for saving logs, reporting a problem, the crash handler and the README in the
 * logs folder. Files are written straight into PlayerLogs.directory, then export answers the
 * activity's create-document request with a document in a temporary tree served by
 * TestSupport.Documents and the DocumentsQuery shadow. The export runs off the main thread, so
 * export waits for its toast before entries opens the zip and lists it in stored order. The report
 * test then reads the issue link the activity opens, and the crash test swaps the default
 * uncaught-exception handler and restores it in finally.
 */
package com.zenteto.android;

import static com.zenteto.android.TestSupport.await;
import static com.zenteto.android.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Save logs, report a problem, the crash handler's files and the logs README. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.DocumentsQuery.class)
public class LogsTest {
    /**
     * A fresh folder per test holds the documents tree, so exports of one test never meet
     * another's.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static void text(File file, String body) throws IOException {
        write(file, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the create-document request with a new document of the test's provider. */
    private Uri export(RuntimeActivity game, boolean forReport, String name) throws IOException {
        // The document file is created on disk before the result arrives, so the provider can
        // resolve the returned uri when the export writes to it.
        Uri tree = TestSupport.Documents.tree(temp.getRoot(), "out");
        Uri zip = DocumentsContract.buildDocumentUriUsingTree(tree, "out/" + name);
        new File(temp.getRoot(), "out/" + name).createNewFile();
        // forReport chooses between a plain save and a report, which also leaves a large capture
        // out and opens the issue form.
        game.startLogExport(forReport);
        Intent create = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested file name comes from PlayerLogs.exportName for the current time.
        assertEquals(PlayerLogs.exportName(new Date()), create.getStringExtra(Intent.EXTRA_TITLE));
        // Cleared so the wait below can only be ended by the export's own toast.
        ShadowToast.reset();
        shadowOf(game).receiveResult(create, Activity.RESULT_OK, new Intent().setData(zip));
        await(() -> ShadowToast.getTextOfLatestToast() != null, false);
        return zip;
    }

    private List<String> entries(String name) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(
                Files.newInputStream(new File(temp.getRoot(), "out/" + name).toPath()))) {
            // Names come back in the order they were written to the zip, so the list checks the
            // writer's order as well as its contents.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void saveLogsZipsTheNewestLogsAndTheCapture() throws IOException {
        RuntimeActivity game = Harness.startGame();
        File logs = PlayerLogs.directory(game);
        // Fourteen files are written; ds2.5.log, runtime-100.log and shader-1.jsonl are expected
        // to be missing from the zip.
        for (String name : new String[] {"ds2.log", "ds2.1.log", "ds2.2.log", "ds2.3.log",
                "ds2.4.log", "ds2.5.log", "runtime-100.log", "runtime-200.log", "runtime-300.log",
                "runtime-1000.log", "java-crash-7.txt", "ds2_wd_last.txt", "shader-1.jsonl",
                "frame_capture/frame.bin"}) {
            text(new File(logs, name), name);
        }
        export(game, false, "logs.zip");

        assertEquals(game.getString(R.string.logs_saved, "logs.zip"), ShadowToast.getTextOfLatestToast());
        // device.txt comes first, the log names follow in plain text order (runtime-1000 before
        // runtime-200), and the capture comes last under its subfolder.
        assertEquals(Arrays.asList("logs/device.txt", "logs/ds2.1.log", "logs/ds2.2.log",
                "logs/ds2.3.log", "logs/ds2.4.log", "logs/ds2.log", "logs/ds2_wd_last.txt",
                "logs/java-crash-7.txt", "logs/runtime-1000.log", "logs/runtime-200.log",
                "logs/runtime-300.log", "logs/frame_capture/frame.bin"), entries("logs.zip"));
    }

    @Test
    public void reportLeavesABigCaptureOutAndOpensTheIssueForm() throws IOException {
        RuntimeActivity game = Harness.startGame();
        File logs = PlayerLogs.directory(game);
        text(new File(logs, "ds2.log"), "log");
        // Over the 23 MiB budget uncompressed; sparse, so it costs no disk.
        File capture = new File(logs, "frame_capture/frame.bin");
        capture.getParentFile().mkdirs();
        try (RandomAccessFile big = new RandomAccessFile(capture, "rw")) {
            // 24 << 20 is 25,165,824 bytes, just over the 23 MiB (24,117,248 bytes) budget.
            big.setLength(24L << 20);
        }
        // Set so the settings field of the issue form can be checked for a value the player chose.
        RuntimeActivity.renderPrefs(game).edit().putString("fps", "40").commit();
        export(game, true, "report.zip");

        assertEquals(game.getString(R.string.logs_saved, "report.zip") + " "
                + game.getString(R.string.report_capture_left_out), ShadowToast.getTextOfLatestToast());
        // The capture is replaced in the zip by a note file with "_left_out" in its name.
        assertEquals(Arrays.asList("logs/device.txt", "logs/ds2.log", "logs/frame_capture_left_out.txt"),
                entries("report.zip"));

        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri issue = view.getData();
        // The query is cleared so the base address is compared apart from its parameters.
        assertEquals(ProblemReport.REPOSITORY + "/issues/new", issue.buildUpon().clearQuery().build().toString());
        assertEquals("report.yml", issue.getQueryParameter("template"));
        assertEquals(BuildConfig.VERSION_NAME, issue.getQueryParameter("version"));
        assertTrue(issue.getQueryParameter("device").contains(Build.MODEL + ", "));
        assertTrue(issue.getQueryParameter("device").endsWith(", Android " + Build.VERSION.RELEASE));
        assertTrue(issue.getQueryParameter("gpu").endsWith(", System GPU driver"));
        String settings = issue.getQueryParameter("settings");
        assertTrue(settings.startsWith("GPU profile: " + DeviceProfile.current()));
        assertTrue(settings.contains("\nfps=40"));
        // The stored profile key is kept out of the listed settings; the profile appears once, in
        // its own first line.
        assertFalse(settings.contains("gpu_profile="));
        assertEquals(game.getString(R.string.report_attach, "report.zip") + "\n\n",
                issue.getQueryParameter("logs"));
    }

    @Test
    public void crashHandlerWritesAFileAndKeepsFive() throws Exception {
        File logs = PlayerLogs.directory(RuntimeEnvironment.getApplication());
        // Six older reports; after one more, java-crash-1 and java-crash-2 must be gone, leaving
        // the four newest old ones plus the new one.
        for (int i = 1; i <= 6; i++) {
            text(new File(logs, "java-crash-" + i + ".txt"), "old");
        }
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A collecting handler is put in place first so the test can see that the crash handler
        // passes the error on to the one it replaced.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            PlayerLogs.installCrashHandler(RuntimeEnvironment.getApplication());
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("test crash");
            }, "crashing thread");
            crash.start();
            // The handler runs on the crashing thread before it ends, so join also waits for the
            // report file.
            crash.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(1, handedOn.size());
        List<String> left = new ArrayList<>(Arrays.asList(logs.list()));
        assertTrue(left.removeAll(Arrays.asList("java-crash-3.txt", "java-crash-4.txt",
                "java-crash-5.txt", "java-crash-6.txt")));
        // The only name left after removing the four kept old ones is the new report.
        assertEquals(1, left.size());
        assertTrue(left.get(0).matches("java-crash-\\d+\\.txt"));
        String report = new String(Files.readAllBytes(new File(logs, left.get(0)).toPath()),
                StandardCharsets.UTF_8);
        // The report opens with the device line and then the name of the thread that crashed.
        assertTrue(report.startsWith("device: " + PlayerLogs.deviceDescription() + "\nthread: crashing thread\n"));
        assertTrue(report.contains("IllegalStateException: test crash"));
    }

    @Test
    public void publishWritesTheReadmeOnceAndScansTheLogs() throws IOException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        File logs = PlayerLogs.directory(context);
        text(new File(logs, "ds2.log"), "log");
        // A file without a log extension is kept out of the media scan.
        text(new File(logs, "other.bin"), "not a log");
        PlayerLogs.publish(context);
        File readme = new File(logs, PlayerLogs.README);
        assertEquals(PlayerLogs.README_TEXT, new String(Files.readAllBytes(readme.toPath()), StandardCharsets.UTF_8));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(readme.getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(logs, "ds2.log").getAbsolutePath()));
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(new File(logs, "other.bin").getAbsolutePath()));

        // The README is written only when absent: an edited one survives the next publish.
        text(readme, "edited");
        PlayerLogs.publish(context);
        assertEquals("edited", new String(Files.readAllBytes(readme.toPath()), StandardCharsets.UTF_8));
    }
}
