/*
 * Robolectric tests of GameFolderActivity: choosing a custom game folder through a document-tree
 * pick, the Start game check for disc 2, and the page as opened from a running game. Before each
 * test, all-files access is granted and two folders are made under external storage, one holding a
 * default.xex and one left empty. pickTree returns a tree URI for a primary-storage path as the
 * result of the page's pick request; GameStorage then shows whether the choice was kept.
 */
package com.zenteto.android;

import static com.zenteto.android.TestSupport.click;
import static com.zenteto.android.TestSupport.dialog;
import static com.zenteto.android.TestSupport.find;
import static com.zenteto.android.TestSupport.message;
import static com.zenteto.android.TestSupport.press;
import static com.zenteto.android.TestSupport.texts;
import static com.zenteto.android.TestSupport.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game folder page: the custom folder, "Start game", and the page opened from the game. */
@RunWith(RobolectricTestRunner.class)
public class GameFolderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File withGame;
    private File withoutGame;

    @Before
    public void folders() throws IOException {
        TestSupport.allFilesAccess(context);
        File storage = Environment.getExternalStorageDirectory();
        withGame = new File(storage, "Games/Disc");
        // A one-byte default.xex is enough for this folder to count as holding the game.
        TestSupport.write(new File(withGame, "default.xex"), new byte[] {1});
        withoutGame = new File(storage, "Games/Other");
        withoutGame.mkdirs();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Picks a folder of the primary storage through "Choose folder…". */
    private static void pickTree(Activity page, String documentId) {
        click(root(page), "Choose folder…");
        // The page must have asked for a folder tree; the test then answers that request itself.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A document ID of "primary:Games/Disc" stands for Games/Disc under the primary external
        // storage, as the assertions below confirm.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(
                        "com.android.externalstorage.documents", documentId)));
    }

    @Test
    public void customFolderWithDefaultXexIsTaken() {
        GameFolderActivity page = Robolectric.buildActivity(GameFolderActivity.class).setup().get();
        pickTree(page, "primary:Games/Other");
        assertEquals("No game in this folder", title(dialog()));
        // A refused folder is named in the message and is not stored as the custom root.
        assertTrue(message(dialog()).startsWith("Expected default.xex in " + withoutGame));
        assertNull(GameStorage.customRoot(context));

        pickTree(page, "primary:Games/Disc");
        // The folder with default.xex becomes both the custom root and the folder the game is read
        // from.
        assertEquals(withGame, GameStorage.customRoot(context));
        assertEquals(withGame, GameStorage.gameDir(context));
        assertTrue(texts(root(page)).contains("Disc 1 (game) found: " + withGame));

        click(root(page), "Use app folder");
        assertNull(GameStorage.customRoot(context));
        // Once the app folder is used again, the button that returns to it is no longer offered.
        assertNull(find(root(page), Button.class, "Use app folder"));
    }

    @Test
    public void startWithoutDlcWarnsAndCanStartAnyway() {
        GameFolderActivity empty = Robolectric.buildActivity(GameFolderActivity.class).setup().get();
        // Without any game folder, Start game is disabled.
        assertFalse(find(root(empty), Button.class, "Start game").isEnabled());

        // The app folder now holds default.xex but no DLC, so starting warns about disc 2.
        Harness.gameFolder(context);
        GameFolderActivity page = Robolectric.buildActivity(GameFolderActivity.class).setup().get();
        click(root(page), "Start game");
        assertEquals("Disc 2 is missing", title(dialog()));
        // The neutral button starts anyway: the game is launched and the folder page finishes.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(RuntimeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void fromGameAChangedFolderOffersApplyAndRestart() {
        Harness.gameFolder(context);
        Intent fromGame = new Intent(context, GameFolderActivity.class)
                .putExtra(GameFolderActivity.EXTRA_FROM_GAME, true);
        GameFolderActivity page =
                Robolectric.buildActivity(GameFolderActivity.class, fromGame).setup().get();
        // Opened from the game, the page hides the disc import button and offers a way back
        // instead.
        assertNull(find(root(page), Button.class, "Import disc 1…"));
        assertNotNull(find(root(page), Button.class, "Back to game"));

        pickTree(page, "primary:Games/Disc");
        click(root(page), "Apply and restart");
        AlertDialog restart = dialog();
        assertEquals("Restart the game?", title(restart));
        // noExit returns true only when the confirmation tried to end the process.
        assertTrue(Harness.noExit(() -> press(restart, AlertDialog.BUTTON_POSITIVE)));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(RuntimeActivity.class.getName(), started.getComponent().getClassName());
        // The game is restarted in a cleared task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
