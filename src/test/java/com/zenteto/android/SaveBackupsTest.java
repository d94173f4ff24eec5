/*
 * Robolectric tests for SaveBackups against a folder of a temporary documents provider. Before
 * each test, tree is the provider's uri for that folder and backups is the same folder as a plain
 * File, so copies made through the provider are checked directly on disk. save writes one save
 * slot and one second file under SaveBackups.userRoot. The tests cover choosing a folder, a copy
 * and its marker, pruning of old copies, a restore staged and applied at the next start, and a
 * staged restore outliving the game screen.
 */
package com.zenteto.android;

import static com.zenteto.android.TestSupport.await;
import static com.zenteto.android.TestSupport.dialog;
import static com.zenteto.android.TestSupport.find;
import static com.zenteto.android.TestSupport.press;
import static com.zenteto.android.TestSupport.texts;
import static com.zenteto.android.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Save backups into a folder of a documents provider: choose, copy, list, prune, restore, off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.DocumentsQuery.class)
public class SaveBackupsTest {
    /** The file that marks a copy complete (SaveBackups writes it last). */
    private static final String MARKER = "DS2 backup.txt";
    /**
     * A new temporary root per test keeps copies from earlier tests out of listings and pruning.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private Uri tree;
    /**
     * Same folder as tree, reached without the provider.
     */
    private File backups;

    @Before
    public void folder() {
        tree = TestSupport.Documents.tree(temp.getRoot(), "backups");
        backups = new File(temp.getRoot(), "backups");
    }

    /**
     * A save file in one folder under the user root.
     */
    private File slot() {
        return new File(SaveBackups.userRoot(context), "E0000001/465307E4/00000001/slot.dat");
    }

    /**
     * A file in a sibling folder that the copy is expected to leave out.
     */
    private File pack() {
        return new File(SaveBackups.userRoot(context), "E0000001/465307E4/00000002/pack.bin");
    }

    /**
     * Rewrites both files, so a later call models the player saving over earlier content.
     */
    private void save(String content) throws IOException {
        TestSupport.write(slot(), content.getBytes(StandardCharsets.UTF_8));
        TestSupport.write(pack(), new byte[] {7});
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static View root(AlertDialog page) {
        return page.getWindow().getDecorView();
    }

    private static Button button(AlertDialog page, int label) {
        return find(root(page), Button.class, page.getContext().getString(label));
    }

    @Test
    public void chosenFolderTakesACopyListsItAndTurnsOff() throws IOException {
        RuntimeActivity game = Harness.startGame();
        save("one");
        game.chooseSaveBackupFolder();
        Intent pick = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, SaveBackups.folder(context));
        AlertDialog page = dialog();
        assertEquals(game.getString(R.string.backup_title), title(page));

        // The copy button is waited for because it becomes usable only after the page finishes its
        // own work.
        await(() -> button(page, R.string.backup_now).isEnabled(), false);
        ShadowToast.reset();
        button(page, R.string.backup_now).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null, false);
        assertEquals(game.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());

        List<SaveBackups.Backup> copies = SaveBackups.list(context, tree, false);
        assertEquals(1, copies.size());
        File copy = new File(backups, copies.get(0).name);
        assertTrue(copies.get(0).name.startsWith(SaveBackups.PREFIX));
        assertEquals("one", read(new File(copy, "E0000001/465307E4/00000001/slot.dat")));
        // Only the slot folder is copied; the pack folder is left out.
        assertFalse(new File(copy, "E0000001/465307E4/00000002").exists());
        // "one" is three bytes, so one file of three bytes matches the single slot copied.
        assertTrue(read(new File(copy, MARKER)).contains("\nfiles=1\nbytes=3\n"));
        await(() -> texts(root(page)).contains(copies.get(0).label()), false);

        ShadowToast.reset();
        // Turning off clears the folder setting but leaves copies already made.
        button(page, R.string.backup_turn_off).performClick();
        assertNull(SaveBackups.folderSetting(context));
        assertEquals(game.getString(R.string.backup_turned_off), ShadowToast.getTextOfLatestToast());
        assertTrue(copy.isDirectory());
    }

    /**
     * Copies are named PREFIX plus a time stamp; one without the marker file counts as unfinished.
     */
    private void copy(String stamp, boolean complete) throws IOException {
        File folder = new File(backups, SaveBackups.PREFIX + stamp);
        folder.mkdirs();
        if (complete) {
            TestSupport.write(new File(folder, MARKER), "files=0\nbytes=10\n".getBytes());
        }
    }

    @Test
    public void aNewCopyPrunesToTheNewestTenAndOnePerDay() throws IOException {
        // Eleven copies on the 20th at hours 00 to 10, then one a day at noon from the 10th to the
        // 17th, one unfinished copy and a folder without the prefix.
        for (int hour = 0; hour <= 10; hour++) {
            copy(String.format("2020-01-20 %02d-00-00", hour), true);
        }
        for (int day = 10; day <= 17; day++) {
            copy("2020-01-" + day + " 12-00-00", true);
        }
        copy("2020-01-01 00-00-00", false);
        new File(backups, "Notes").mkdirs();
        // The app's clock (Robolectric's, from 1970) moved to now, so the new copy is the newest.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Instant.now().toEpochMilli()));
        save("one");
        SaveBackups.setFolder(context, tree);
        String made = SaveBackups.backUp(context);

        Set<String> kept = new HashSet<>(Arrays.asList(backups.list()));
        Set<String> expected = new HashSet<>(Arrays.asList(made, "Notes"));
        // Expected: the new copy and hours 02 to 10 of the 20th (ten copies), days 13 to 17, and
        // Notes; hours 00 and 01, days 10 to 12 and the unfinished copy are removed.
        for (int hour = 2; hour <= 10; hour++) {
            expected.add(SaveBackups.PREFIX + String.format("2020-01-20 %02d-00-00", hour));
        }
        for (int day = 13; day <= 17; day++) {
            expected.add(SaveBackups.PREFIX + "2020-01-" + day + " 12-00-00");
        }
        assertEquals(expected, kept);
    }

    @Test
    public void restoreIsStagedThenAppliedAtTheNextStart() throws Exception {
        RuntimeActivity game = Harness.startGame();
        save("old");
        // A fixed time stamp, checked after the restore to show the copy keeps modification times.
        slot().setLastModified(1_600_000_000_000L);
        SaveBackups.setFolder(context, tree);
        SaveBackups.backUp(context);
        // The slot changes after the copy, so restoring must bring "old" back.
        save("new");

        game.openSaveBackupsPage();
        AlertDialog page = dialog();
        await(() -> button(page, R.string.backup_restore) != null, false);
        button(page, R.string.backup_restore).performClick();
        await(() -> title(dialog()).equals(game.getString(R.string.backup_restore_title)), false);
        // The restore is only staged: the slot still holds the newer content.
        assertTrue(SaveBackups.hasPendingRestore(context));
        assertEquals("new", read(slot()));
        // The neutral button leaves the stage for the next start and reports that with a toast.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(game.getString(R.string.backup_restore_later), ShadowToast.getTextOfLatestToast());
        await(() -> texts(root(page)).contains(game.getString(R.string.backup_pending)), false);

        game.finish();
        // The stage is applied at the start of a new process, before or while the game starts.
        TestSupport.newProcess();
        Harness.startGame();
        String label = SaveBackups.list(context, tree, false).get(0).label();
        assertEquals(context.getString(R.string.backup_restored, label), ShadowToast.getTextOfLatestToast());
        assertFalse(SaveBackups.hasPendingRestore(context));
        assertEquals("old", read(slot()));
        assertEquals(1_600_000_000_000L, slot().lastModified());
        // The pack file, never in the copy, is still there after the restore.
        assertTrue(pack().isFile());
        // The content replaced by the restore is kept in a single folder under BEFORE_RESTORE.
        File[] before = new File(SaveBackups.appRoot(context), SaveBackups.BEFORE_RESTORE).listFiles();
        assertEquals(1, before.length);
        assertEquals("new", read(new File(before[0], "E0000001/465307E4/00000001/slot.dat")));
    }

    /** The game screen going while a restore is staged: the stage is kept, and nothing throws. */
    @Test
    public void restoreStagedAfterTheGameScreenWentEndsQuietly() throws Exception {
        RuntimeActivity game = Harness.startGame();
        save("old");
        SaveBackups.setFolder(context, tree);
        SaveBackups.backUp(context);

        game.openSaveBackupsPage();
        AlertDialog page = dialog();
        await(() -> button(page, R.string.backup_restore) != null, false);
        // Copies wait for this lock, so the screen goes while the stage waits: destroyed, then
        // its windows closed, as Android does.
        java.lang.reflect.Field lock = SaveBackups.class.getDeclaredField("COPY_LOCK");
        lock.setAccessible(true);
        // While the lock is held the staging thread cannot finish, so the activity is destroyed
        // and its windows closed before the stage completes.
        synchronized (lock.get(null)) {
            button(page, R.string.backup_restore).performClick();
            ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(game);
            WindowManagerGlobal.getInstance().closeAll(game.getActivityToken(), null, "Activity");
            Harness.idle();
        }
        // The staging thread is found by name and joined so its end is checked after the lock is
        // released.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DS2 save restore")) {
                thread.join();
            }
        }
        Harness.idle();
        // Staging completed even though its screen was gone.
        assertTrue(SaveBackups.hasPendingRestore(context));
    }
}
