/*
 * Tests disc 1 and disc 2 imports by building XDVDFS images in a temporary folder and feeding them
 * to GameFolderActivity through its document pick, then checking the dialogs, the copied files,
 * the foreground service's notification and cancelling. disc() places the volume descriptor at
 * 0x10000 and lays listings and file data in whole sectors after it, with write() recursing into
 * subfolders and sharing one sector counter. xex() builds a header carrying the title ID on which
 * the disc 1 check turns. IsoImport.current() is shared state, so every test ends by cancelling
 * and clearing any job it left.
 */
package com.zenteto.android;

import static com.zenteto.android.TestSupport.await;
import static com.zenteto.android.TestSupport.click;
import static com.zenteto.android.TestSupport.dialog;
import static com.zenteto.android.TestSupport.find;
import static com.zenteto.android.TestSupport.message;
import static com.zenteto.android.TestSupport.press;
import static com.zenteto.android.TestSupport.texts;
import static com.zenteto.android.TestSupport.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Disc 1 and disc 2 imports from made disc images, through the game folder page. */
@RunWith(RobolectricTestRunner.class)
public class IsoImportTest {
    /**
     * Each test's images are deleted after it.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void dropJob() {
        // A job left running, e.g. the one cancelled mid-copy, would otherwise be what the next
        // test sees as current.
        IsoImport job = IsoImport.current();
        if (job != null) {
            job.cancel();
            await(job::finished, false);
            // Clearing the finished job leaves IsoImport.current() null for the next test.
            IsoImport.clearFinished();
        }
    }

    /** Folder entries for {@link #disc}: names to byte[] (files), Long (sparse files) or maps. */
    static Map<String, Object> folder(Object... namesAndContents) {
        // Entries alternate name and content; the LinkedHashMap keeps argument order, so listing
        // records and sectors follow it. An odd argument count fails on the missing content.
        Map<String, Object> folder = new LinkedHashMap<>();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            folder.put((String) namesAndContents[i], namesAndContents[i + 1]);
        }
        return folder;
    }

    /** An XDVDFS image at base 0: the volume descriptor at 0x10000, listings and files after it. */
    File disc(Map<String, Object> root) throws IOException {
        File iso = temp.newFile();
        try (RandomAccessFile out = new RandomAccessFile(iso, "rw")) {
            // The counter starts one sector past the one holding the descriptor; it is an array so
            // the recursion in write() can advance it.
            long[] next = {0x10000 / XdvdfsReader.SECTOR + 1};
            long[] listing = write(out, root, next);
            // 28 bytes: the 20-byte ASCII magic, then the root listing's sector and size as
            // little-endian ints.
            ByteBuffer descriptor = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN)
                    .put("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII))
                    .putInt((int) listing[0]).putInt((int) listing[1]);
            out.seek(0x10000);
            out.write(descriptor.array());
            // Extends the file to the last reserved sector, so sparse entries, which are never
            // written, still lie inside the image.
            out.setLength(Math.max(out.length(), next[0] * XdvdfsReader.SECTOR));
        }
        return iso;
    }

    /** Writes one listing (records chained through their right links) and returns {sector, size}. */
    private static long[] write(RandomAccessFile out, Map<String, Object> entries, long[] next)
            throws IOException {
        // Each record is 14 bytes plus the name, rounded up to a multiple of 4: "default.xex"
        // gives 14+11=25, rounded to 28; "a.bin" gives 19, rounded to 20.
        int size = 0;
        for (String name : entries.keySet()) {
            size += (14 + name.length() + 3) & ~3;
        }
        // The listing's sectors are reserved before any child, so subfolders and files get the
        // sectors after it.
        long sector = next[0];
        next[0] += (size + XdvdfsReader.SECTOR - 1) / XdvdfsReader.SECTOR;
        ByteBuffer listing = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Counts down the records still to write, so only the last one gets a right link of 0.
        int left = entries.size();
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            Object content = entry.getValue();
            long[] place;
            if (content instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> children = (Map<String, Object>) content;
                place = write(out, children, next);
            } else {
                // A Long stands for a sparse file: only its length goes into the record and no
                // data is written.
                long length = content instanceof Long ? (Long) content : ((byte[]) content).length;
                place = new long[] {next[0], length};
                // At least one sector per file, so an empty file still gets a sector of its own.
                next[0] += Math.max(1, (length + XdvdfsReader.SECTOR - 1) / XdvdfsReader.SECTOR);
                if (content instanceof byte[]) {
                    out.seek(place[0] * XdvdfsReader.SECTOR);
                    out.write((byte[]) content);
                }
            }
            int at = listing.position();
            int end = at + ((14 + entry.getKey().length() + 3) & ~3);
            // Left link 0, right link to the next record in 4-byte units (e.g. 28/4=7 after
            // "default.xex"), sector, size, 0x10 for folders or 0x80 for files, name length, name;
            // the records form a chain through right links only.
            listing.putShort((short) 0).putShort((short) (--left > 0 ? end / 4 : 0))
                    .putInt((int) place[0]).putInt((int) place[1])
                    .put((byte) (content instanceof Map ? 0x10 : 0x80))
                    .put((byte) entry.getKey().length())
                    .put(entry.getKey().getBytes(StandardCharsets.US_ASCII));
            // Skips the padding so the next record starts on its rounded offset.
            listing.position(end);
        }
        out.seek(sector * XdvdfsReader.SECTOR);
        out.write(listing.array());
        // Sector and byte size, as the parent's record or the descriptor needs them.
        return new long[] {sector, size};
    }

    /** An XEX2 header whose execution info (0x40006) carries the title id. */
    static byte[] xex(int titleId) {
        // The buffer is big-endian; the header at 0x18 names 0x40006 with 0x20 as its place, and
        // the title ID sits 12 bytes into that block at 0x2C.
        return ByteBuffer.allocate(0x40).putInt(0, 0x58455832).putInt(0x14, 1)
                .putInt(0x18, 0x40006).putInt(0x1C, 0x20).putInt(0x20 + 12, titleId).array();
    }

    private static GameFolderActivity page() {
        return Robolectric.buildActivity(GameFolderActivity.class).setup().get();
    }

    /** Picks the image through the page's button and waits for the reading to end. */
    private static void pick(Activity page, String button, File iso) {
        click(page.getWindow().getDecorView(), button);
        Intent open = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        shadowOf(page).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(iso)));
        // Reading the image runs in the background, so this waits until the reading dialog has
        // been replaced.
        await(() -> !title(dialog()).startsWith("Reading disc image"), true);
    }

    private static File appGame() {
        // The app folder the imports write disc 1 into when no custom root is set.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0], "game");
    }

    @Test
    public void disc1IsExtractedIntoTheAppFolder() throws IOException {
        byte[] xex = xex(0x465307E4);
        File iso = disc(folder("default.xex", xex,
                "media", folder("a.bin", new byte[] {1, 2, 3}, "empty", folder()),
                "$SystemUpdate", folder("su.bin", new byte[] {9})));
        GameFolderActivity page = page();
        pick(page, "Import disc 1…", iso);

        AlertDialog confirm = dialog();
        assertEquals("Import disc 1 (the game)?", title(confirm));
        // The count is 2 (default.xex and media/a.bin): the file under $SystemUpdate is left out,
        // and a few bytes round to 0.00 GB.
        assertTrue(message(confirm).startsWith("2 files, 0.00 GB, into\n" + appGame()));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // Confirming hands the copy to IsoImportService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(IsoImportService.class.getName(), service.getComponent().getClassName());

        await(() -> title(dialog()).equals("Disc 1 imported"), true);
        assertTrue(message(dialog()).startsWith("Now import disc 2"));
        File game = appGame();
        assertArrayEquals(xex, Files.readAllBytes(new File(game, "default.xex").toPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(game, "media/a.bin").toPath()));
        // Empty folders of the image are recreated too.
        assertTrue(new File(game, "media/empty").isDirectory());
        assertFalse(new File(game, "$SystemUpdate").exists());
        // Files are copied into a staging folder that is gone once the import succeeds.
        assertFalse(IsoImport.stagingDir(game).exists());
        assertEquals(game, GameStorage.gameDir(page));
        assertTrue(texts(page.getWindow().getDecorView()).contains("Disc 1 (game) found: " + game));
    }

    @Test
    public void progressNotificationAndCancelLeaveNothing() throws IOException {
        // A sparse gigabyte keeps the copy running while the page and the service are looked at.
        File iso = disc(folder("default.xex", xex(0x465307E4), "big.bin", 1L << 30));
        GameFolderActivity page = page();
        pick(page, "Import disc 1…", iso);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        IsoImport job = IsoImport.current();
        assertNotNull(job);

        String shown = texts(page.getWindow().getDecorView());
        assertTrue(shown.contains("Importing disc 1 (the game)"));
        assertTrue(shown.contains(" of 1.07 GB ("));
        assertNotNull(find(page.getWindow().getDecorView(), Button.class, "Cancel import"));
        ProgressBar bar = find(page.getWindow().getDecorView(), ProgressBar.class, null);
        // The page counts progress in 1000 steps, the notification below in 100.
        assertEquals(1000, bar.getMax());

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<IsoImportService> service =
                Robolectric.buildService(IsoImportService.class, start).create().startCommand(0, 1);
        Notification shownNotification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Importing disc 1 (game)",
                shownNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shownNotification.extras.getCharSequence(Notification.EXTRA_TEXT)
                .toString().endsWith(" of 1.07 GB"));
        assertEquals(100, shownNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification is ongoing while the copy runs.
        assertTrue((shownNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        click(page.getWindow().getDecorView(), "Cancel import");
        assertEquals("Cancel the import?", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Cancelling confirms first, then waits for the job to end in the CANCELLED state.
        await(job::finished, true);
        assertEquals(IsoImport.State.CANCELLED, job.state);
        await(() -> shadowOf(service.get()).isStoppedBySelf(), true);
        // A cancelled import leaves neither the game folder nor its staging folder.
        assertFalse(appGame().exists());
        assertFalse(IsoImport.stagingDir(appGame()).exists());
        assertNotNull(find(page.getWindow().getDecorView(), Button.class, "Import disc 1…"));
    }

    @Test
    public void otherDiscsAndTooLittleSpaceAreRefused() throws IOException {
        GameFolderActivity page = page();
        pick(page, "Import disc 1…", disc(folder("default.xex", xex(0x12345678))));
        // A valid disc with another title ID is refused with that ID in hex and nothing copied.
        assertTrue(message(dialog()).startsWith("This disc's title ID is 12345678 "));
        assertTrue(message(dialog()).endsWith("Nothing was imported."));

        File notADisc = temp.newFile();
        // 0x20000 zero bytes: there is no magic where the descriptor should be, so the file is not
        // taken as a disc image.
        Files.write(notADisc.toPath(), new byte[0x20000]);
        pick(page, "Import disc 1…", notADisc);
        assertEquals("Cannot import this file", title(dialog()));
        assertEquals("This is not an Xbox 360 disc image (ISO).", message(dialog()));

        // A custom folder on a file system without free space (procfs reports none).
        TestSupport.allFilesAccess(page);
        // The custom root lies on procfs, which reports no free space, so the size check fails
        // before any copy starts.
        GameStorage.setCustomRoot(page, new File("/proc/zenteto-test/game"));
        pick(page, "Import disc 1…", disc(folder("default.xex", xex(0x465307E4))));
        assertEquals("Not enough space", title(dialog()));
        assertTrue(message(dialog()).contains("/proc/zenteto-test/game: 0.00 GB free"));
        assertFalse(appGame().exists());
        // A refusal for space starts no job and touches no folder.
        assertEquals(null, IsoImport.current());
    }

    @Test
    public void disc2PackageIsCopiedIntoTheDlcFolder() throws IOException {
        byte[] pack = new byte[0x100000];
        // A 1 MiB package with "CON " at its start and the title ID at 0x360.
        ByteBuffer.wrap(pack).put("CON ".getBytes(StandardCharsets.US_ASCII)).putInt(0x360, 0x465307E4);
        byte[] name = "Test Pack".getBytes(StandardCharsets.UTF_16BE);
        // The UTF-16BE name at 0x411 is the one the confirmation shows.
        System.arraycopy(name, 0, pack, 0x411, name.length);
        // The package sits deep in a content tree next to a readme, which the import must not
        // copy.
        File iso = disc(folder("content", folder("0000000000000000", folder("FFED2000",
                folder("FFFFFFFF", folder("PACK0001", pack)))), "readme.txt", new byte[] {1}));
        GameFolderActivity page = page();
        File dlc = GameStorage.dlcDir(page);
        pick(page, "Import disc 2…", iso);

        assertEquals("Import disc 2 (the DLC)?", title(dialog()));
        assertTrue(message(dialog()).startsWith("Test Pack, 0.00 GB, into\n" + dlc));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        await(() -> title(dialog()).equals("Disc 2 imported"), true);
        assertArrayEquals(pack, Files.readAllBytes(new File(dlc, "PACK0001").toPath()));
        // Only the package reaches the DLC folder.
        assertEquals(1, dlc.list().length);
        assertTrue(GameStorage.hasDlc(page));
        assertEquals(new File(dlc, "PACK0001"), GameStorage.dlcPackage(page));
        assertTrue(texts(page.getWindow().getDecorView()).contains("Disc 2 (DLC) found: "));
    }
}
