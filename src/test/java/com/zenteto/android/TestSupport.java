package com.zenteto.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowEnvironment;

/** Waits, view look-ups and a documents provider shared by the tests. */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs the main looper until done holds; the clock moves only when ticking. Counted in
     * rounds: System.currentTimeMillis is Robolectric's clock in this package.
     */
    static void await(BooleanSupplier done, boolean ticking) {
        for (int round = 0; !done.getAsBoolean(); round++) {
            assertTrue("timed out", round < 3000);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (ticking) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The first view of the type under root whose text is text (any text when null), or null. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null
                || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text under root, one a line. */
    static String texts(View root) {
        StringBuilder all = new StringBuilder();
        if (root instanceof TextView && root.getVisibility() == View.VISIBLE) {
            all.append(((TextView) root).getText()).append('\n');
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all.toString();
    }

    static void click(View root, String label) {
        TextView button = find(root, TextView.class, label);
        assertNotNull(label, button);
        assertTrue(label, button.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a dialog button; its listener runs from the looper. */
    static void press(AlertDialog dialog, int which) {
        assertTrue(dialog.getButton(which).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns "All files access" on, as its system settings page does: through its app op, asked
     * for the first storage volume (which Robolectric has none of until one is added).
     */
    static void allFilesAccess(Context context) {
        ShadowEnvironment.addExternalDir("emulated");
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Clears RuntimeActivity's once-a-process mark, as a new process starts without it. */
    static void newProcess() throws ReflectiveOperationException {
        java.lang.reflect.Field started = RuntimeActivity.class.getDeclaredField("gameStarted");
        started.setAccessible(true);
        started.setBoolean(null, false);
    }

    /**
     * A documents provider over a folder, as a storage app offers one to the system picker.
     * Document ids are paths relative to the folder.
     */
    public static final class Documents extends DocumentsProvider {
        static final String AUTHORITY = "com.zenteto.android.test.documents";
        private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};
        private static File base;

        /** Registers the provider over base and returns the tree of its folder id. */
        static Uri tree(File base, String id) {
            Documents.base = base;
            new File(base, id).mkdirs();
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
            info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
            Robolectric.buildContentProvider(Documents.class).create(info);
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        private static void row(MatrixCursor cursor, String id) {
            File file = new File(base, id);
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, file.isDirectory()
                            ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE
                            | Document.FLAG_SUPPORTS_WRITE | Document.FLAG_DIR_SUPPORTS_CREATE);
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            return new MatrixCursor(projection != null ? projection : new String[] {Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String id, String[] projection) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            row(cursor, id);
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            String[] names = new File(base, parent).list();
            if (names != null) {
                for (String name : names) {
                    row(cursor, parent + "/" + name);
                }
            }
            return cursor;
        }

        @Override
        public boolean isChildDocument(String parent, String id) {
            return id.startsWith(parent + "/");
        }

        @Override
        public String createDocument(String parent, String mimeType, String name)
                throws FileNotFoundException {
            File file = new File(new File(base, parent), name);
            try {
                if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                    throw new FileNotFoundException("exists: " + file);
                }
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return parent + "/" + name;
        }

        @Override
        public void deleteDocument(String id) {
            delete(new File(base, id));
        }

        static void delete(File file) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
            file.delete();
        }

        @Override
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
                throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(base, id), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * Robolectric hands the app's five-argument query to the provider as it is, which documents
     * providers refuse since Android O; Android makes the bundle query of it, and so does this.
     * For the test classes that use {@link Documents} (@Config shadows).
     */
    @Implements(DocumentsProvider.class)
    public static class DocumentsQuery extends ShadowContentProvider {
        @RealObject private DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            return provider.query(uri, projection, new Bundle(), null);
        }
    }

    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
}
