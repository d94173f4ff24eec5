package com.zenteto.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Optional copies of the player's saves into a folder the user picked through the storage access
 * framework. Off until a folder is picked.
 * <p>
 * Copies run on worker threads. A restore is staged into the app's own storage and applied at the
 * next start, before the game reads its saves.
 */
final class SaveBackups {
    private SaveBackups() {}

    private static final String TAG = "zenteto";
    private static final String PREFERENCES = "save_backups";

    /** The persisted tree URI, the signature of the last stored save, and the time of the last copy. */
    private static final String FOLDER = "folder";
    private static final String SIGNATURE = "signature";
    private static final String LAST_BACKUP = "last_backup_ms";

    /** Where the game keeps its saves, below each profile folder under {@code user/}. */
    static final String TITLE_ID = "465307E4";
    private static final String SAVE_GAMES = "00000001";
    private static final String MARKETPLACE = "00000002";

    /** The newest copies the prune keeps. */
    static final int KEEP_NEWEST = 10;

    /** One copy for each of the newest days is kept besides the newest copies. */
    static final int KEEP_DAYS = 7;

    /** Never less than this many, even over {@link #BUDGET_BYTES}. */
    static final int KEEP_MIN = 3;

    /** Storage cap for the kept copies. */
    static final long BUDGET_BYTES = 64L * 1024 * 1024;

    /** At most one automatic copy per this interval, however much the player saves. */
    static final long MIN_INTERVAL_MS = 10 * 60 * 1000L;

    /** How long the save must stay unchanged before an automatic copy starts. */
    static final long STILL_MS = 10 * 1000L;

    /** An incomplete copy older than this is removed by the prune. */
    private static final long ABANDONED_MS = 60 * 60 * 1000L;

    /** The check cadence of {@link Worker}. */
    static final long CHECK_MS = 60 * 1000L;

    /** Copies are named so they sort by date. */
    static final String PREFIX = "DS2 save ";

    /** The stamp in a copy's name, parsed back to its time. */
    private static final String STAMP = "yyyy-MM-dd HH-mm-ss";
    /**
     * PREFIX goes into the pattern unquoted; it holds only letters, a digit and spaces, which
     * match themselves. The pattern checks only the shape, and parsing then gives the time.
     */
    private static final java.util.regex.Pattern NAME
            = java.util.regex.Pattern.compile(PREFIX + "(\\d{4}-\\d{2}-\\d{2}) \\d{2}-\\d{2}-\\d{2}");

    /** The backup's own record of what was copied, written only after the last file: a folder without it is an incomplete copy. */
    private static final String MARKER = "DS2 backup.txt";
    /**
     * (?m) lets ^ and $ match at each line of the marker rather than only at the ends of the whole
     * text.
     */
    private static final java.util.regex.Pattern MARKER_FILES
            = java.util.regex.Pattern.compile("(?m)^files=(\\d+)$");

    /** The number of bytes the copy holds. */
    private static final java.util.regex.Pattern MARKER_BYTES
            = java.util.regex.Pattern.compile("(?m)^bytes=(\\d+)$");

    /** The modification time of every copied file and folder, restored with the files. */
    private static final java.util.regex.Pattern MARKER_TIME
            = java.util.regex.Pattern.compile("(?m)^time=(\\d+) (.+)$");

    /** Copies and restores are never run at the same time. */
    private static final Object COPY_LOCK = new Object();

    /** One child of a folder as {@link #children} reports it. */
    private static final class Entry {
        final Uri uri;
        final String name;
        final boolean folder;

        Entry(Uri uri, String name, boolean folder) {
            this.uri = uri;
            this.name = name;
            this.folder = folder;
        }
    }

    /** One dated copy in the backup folder. */
    static final class Backup {
        /** The folder this copy is in: the restore stages from the tree the copy came from. */
        final Uri tree;
        final Uri uri;
        final String name;
        /** The time parsed from the copy's name. */
        final long time;
        /** A copy is written file by file: the folder is not complete until its marker is. */
        final boolean complete;
        /** The marker's document, or null while the copy is incomplete. */
        final Uri marker;

        Backup(Uri tree, Uri uri, String name, long time, Uri marker) {
            this.tree = tree;
            this.uri = uri;
            this.name = name;
            this.time = time;
            this.complete = marker != null;
            this.marker = marker;
        }

        String label() {
            return SaveBackups.label(time);
        }
    }

    /** The game saved while a copy ran; the incomplete copy is removed. */
    static final class SaveChanged extends IOException {
        SaveChanged() {
            super("the game saved during the copy");
        }
    }

    /** Whether there is a save to copy. */
    static boolean hasSave(Context context) {
        return !saveFolders(userRoot(context)).isEmpty();
    }

    /** The app-specific root the game's files are under: external files when available, internal otherwise. */
    static File appRoot(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        return root;
    }

    static File userRoot(Context context) {
        return new File(appRoot(context), "user");
    }

    /** The title folders under {@code user/} that hold saves, one per profile. */
    static List<File> saveFolders(File userRoot) {
        List<File> folders = new ArrayList<>();
        // listFiles returns null when user/ does not exist, which yields no folders.
        File[] profiles = userRoot.listFiles();
        if (profiles != null) {
            Arrays.sort(profiles);
            for (File profile : profiles) {
                File folder = new File(profile, TITLE_ID);
                // A profile counts only when its TITLE_ID folder holds a SAVE_GAMES folder.
                if (new File(folder, SAVE_GAMES).isDirectory()) {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }

    /**
     * What the saves are now: path, size and modification time of every file, as one string to
     * compare between two looks. Marketplace content is left out.
     */
    static String signature(File userRoot) {
        List<String> entries = new ArrayList<>();
        for (File saveGames : saveFolders(userRoot)) {
            String owner = saveGames.getParentFile().getName() + "/" + TITLE_ID;
            addEntries(saveGames, owner, true, entries);
        }
        // Sorted, so the result does not depend on the order listFiles returns. An empty string
        // means no save files at all, which the worker reads as nothing to copy.
        Collections.sort(entries);
        StringBuilder signature = new StringBuilder();
        for (String entry : entries) {
            signature.append(entry).append('\n');
        }
        return signature.toString();
    }

    private static void addEntries(File directory, String path, boolean top, List<String> entries) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Only MARKETPLACE at the top level is skipped; a deeper folder of that name counts.
            if (top && child.getName().equals(MARKETPLACE)) {
                continue;
            }
            String name = path + "/" + child.getName();
            // Folders count only through their files, so an empty folder leaves the signature
            // unchanged.
            if (child.isDirectory()) {
                addEntries(child, name, false, entries);
            } else if (child.isFile()) {
                entries.add(name + " " + child.length() + " " + child.lastModified());
            }
        }
    }

    // The setting.

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The persisted tree URI, without asking whether it still answers. */
    static Uri folderSetting(Context context) {
        String stored = prefs(context).getString(FOLDER, null);
        return stored == null || stored.isEmpty() ? null : Uri.parse(stored);
    }

    /** Whether a persisted read and write grant for the tree exists. */
    static boolean hasAccess(Context context, Uri tree) {
        for (UriPermission grant : context.getContentResolver().getPersistedUriPermissions()) {
            // Both are needed: copying writes to the tree and restoring reads from it.
            if (grant.getUri().equals(tree) && grant.isReadPermission() && grant.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /** The folder, only while its grant persists. */
    static Uri folder(Context context) {
        Uri tree = folderSetting(context);
        return tree == null || !hasAccess(context, tree) ? null : tree;
    }

    /** Takes the picked folder's grant and releases the replaced one's; null turns backups off. */
    static void setFolder(Context context, Uri tree) {
        ContentResolver resolver = context.getContentResolver();
        Uri old = folderSetting(context);
        // The new grant is taken before the old one is released. If taking it throws, nothing
        // below runs and the setting stays as it was.
        if (tree != null) {
            resolver.takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // Picking the same folder again keeps its grant.
        if (old != null && !old.equals(tree)) {
            try {
                resolver.releasePersistableUriPermission(old,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException taken) {
                // the grant is already gone
            }
        }
        // a stamp made for another folder does not say what this one holds
        prefs(context).edit()
                .putString(FOLDER, tree != null ? tree.toString() : null)
                .remove(SIGNATURE)
                .remove(LAST_BACKUP)
                .commit();
        Log.i(TAG, "save backups: " + (tree != null ? "folder " + tree : "off"));
    }

    /** What a tree reads as, to say where the copies go. Never throws. */
    static String describe(Context context, Uri tree) {
        String docId = null;
        try {
            docId = DocumentsContract.getTreeDocumentId(tree);
        } catch (RuntimeException opaque) {
            // not a tree the provider explains: fall back below
        }
        // storage whose id names the volume prints as a path the player recognizes
        if (docId != null && "com.android.externalstorage.documents".equals(tree.getAuthority())) {
            // Example: "primary:Backups/DS2" prints as the internal-storage label followed by
            // "/Backups/DS2". For another volume, the id before the colon goes into the SD card
            // label. An id with nothing after the colon prints as the root alone.
            int colon = docId.indexOf(':');
            if (colon > 0) {
                String volume = docId.substring(0, colon);
                String relative = docId.substring(colon + 1);
                String root = volume.equalsIgnoreCase("primary")
                        ? context.getString(R.string.backup_internal_storage)
                        : context.getString(R.string.backup_sd_card, volume);
                return relative.isEmpty() ? root : root + "/" + relative;
            }
        }
        // any other provider: the root's display name
        try {
            String name = displayName(context.getContentResolver(), rootDocument(tree));
            if (name != null) {
                return name;
            }
        } catch (RuntimeException unreadable) {
            // fall through to the raw uri
        }
        return tree.toString();
    }

    // Document tree access.

    private static Uri rootDocument(Uri tree) {
        return DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
    }

    /** The children of one folder of the tree. */
    private static List<Entry> children(ContentResolver resolver, Uri tree, Uri parent) throws IOException {
        List<Entry> entries = new ArrayList<>();
        String[] projection = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE };
        try {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    tree, DocumentsContract.getDocumentId(parent));
            try (Cursor children = resolver.query(childrenUri, projection, null, null, null)) {
                if (children == null) {
                    throw new IOException("the folder could not be read");
                }
                while (children.moveToNext()) {
                    // Columns are read by their position in the projection: id, name, MIME type.
                    // Rows without an id or a name are skipped.
                    String docId = children.getString(0);
                    String name = children.getString(1);
                    if (docId != null && name != null) {
                        entries.add(new Entry(
                                DocumentsContract.buildDocumentUriUsingTree(tree, docId),
                                name,
                                DocumentsContract.Document.MIME_TYPE_DIR.equals(children.getString(2))));
                    }
                }
            }
        } catch (RuntimeException badProvider) {
            // Runtime exceptions from the provider, such as a SecurityException for a lost grant,
            // become IOException, so callers handle a single type.
            throw new IOException(String.valueOf(badProvider.getMessage()), badProvider);
        }
        return entries;
    }

    private static String displayName(ContentResolver resolver, Uri document) {
        try (Cursor cursor = resolver.query(document,
                new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static Uri create(ContentResolver resolver, Uri parent, String mime, String name)
            throws IOException {
        Uri child;
        try {
            child = DocumentsContract.createDocument(resolver, parent, mime, name);
        } catch (RuntimeException badProvider) {
            throw new IOException(String.valueOf(badProvider.getMessage()), badProvider);
        }
        if (child == null) {
            throw new IOException("could not create " + name);
        }
        return child;
    }

    private static void delete(ContentResolver resolver, Uri tree, Uri document) {
        try {
            if (DocumentsContract.deleteDocument(resolver, document)) {
                return;
            }
        } catch (IOException | RuntimeException remove) {
            // a provider that refuses to delete a folder may still delete its children
        }
        // Falls back to removing the children one by one and then the folder. Failures are only
        // logged, so delete never throws.
        try {
            for (Entry child : children(resolver, tree, document)) {
                delete(resolver, tree, child.uri);
            }
            DocumentsContract.deleteDocument(resolver, document);
        } catch (IOException | RuntimeException cleanup) {
            Log.w(TAG, "save backups: could not delete " + document + ": " + cleanup);
        }
    }

    private static SimpleDateFormat stampFormat() {
        return new SimpleDateFormat(STAMP, Locale.US);
    }

    /** The last stamp given, so stamps stay unique and increasing between copies. */
    private static long lastStamp;

    /**
     * Copies the current saves into a new dated folder and returns its name, or null when there is
     * no save. Throws {@link SaveChanged} when the game saved during the copy.
     * Runs on a worker thread only.
     */
    static String backUp(Context context) throws IOException {
        synchronized (COPY_LOCK) {
            Uri tree = folder(context);
            if (tree == null) {
                throw new IOException(context.getString(R.string.backup_no_folder));
            }
            File userRoot = userRoot(context);
            // The signature is taken before anything is copied and compared again after the last
            // file. Any save the game writes in between changes a size or a time, so the copy is
            // thrown away instead of mixing old and new files.
            String stored = signature(userRoot);
            List<File> profiles = saveFolders(userRoot);
            if (profiles.isEmpty()) {
                return null;
            }

            ContentResolver resolver = context.getContentResolver();
            // at least a second after the last stamp: names have whole seconds
            long stamp = Math.max(System.currentTimeMillis(), lastStamp + 1000);
            // lastStamp is read and written only under COPY_LOCK and lasts only as long as the
            // process. Example: two copies in the same second get 12:00:00.400 and 12:00:01.400,
            // so their names differ. After a restart only the clock separates names, and a taken
            // name is caught by the display-name check below.
            lastStamp = stamp;
            String name = PREFIX + stampFormat().format(new Date(stamp));
            Uri backup = create(resolver, rootDocument(tree),
                    DocumentsContract.Document.MIME_TYPE_DIR, name);
            long[] copied = new long[2];
            StringBuilder times = new StringBuilder();
            try {
                // a provider may rename a new folder instead of failing on a taken name
                String exists = displayName(resolver, backup);
                if (exists != null && !exists.equals(name)) {
                    throw new IOException(name + " already exists");
                }
                byte[] buffer = new byte[64 * 1024];
                for (File profile : profiles) {
                    String owner = profile.getParentFile().getName() + "/" + TITLE_ID;
                    addTime(times, profile, owner);
                    // The tree mirrors user/ as <stamp folder>/<profile>/TITLE_ID/..., so
                    // saveFolders finds the same layout once prepareRestore copies it back into
                    // app storage.
                    Uri child = create(resolver, backup, DocumentsContract.Document.MIME_TYPE_DIR,
                            profile.getParentFile().getName());
                    Uri profileFolder = create(resolver, child, DocumentsContract.Document.MIME_TYPE_DIR, TITLE_ID);
                    copyToTree(resolver, profile, profileFolder, true, buffer, copied, owner, times);
                }
                if (!stored.equals(SaveBackups.signature(userRoot))) {
                    // the game saved while the copy ran: the copy is not consistent
                    throw new SaveChanged();
                }
                // written last of all: a folder without it is not a finished copy
                writeMarker(context, resolver, backup, stamp, copied, times);
            } catch (IOException | RuntimeException copying) {
                // The partly written folder is removed for every failure, SaveChanged included,
                // and the same exception is rethrown. A folder left by a crash has no marker, and
                // the prune removes it once ABANDONED_MS has passed.
                delete(resolver, tree, backup);
                throw copying;
            }
            // Written only after the marker, so a failed or raced copy leaves the old signature
            // and the worker tries again at its next check. LAST_BACKUP takes the stamp, which can
            // be ahead of the clock when the stamp was bumped above.
            prefs(context).edit().putString(SIGNATURE, stored).putLong(LAST_BACKUP, stamp).apply();
            Log.i(TAG, "save backups: " + name + " (" + copied[0] + " files, " + copied[1] + " bytes)");
            // Pruning runs under COPY_LOCK after every successful copy. Its failures are only
            // logged and never undo the new copy.
            prune(context, resolver, tree);
            return name;
        }
    }

    private static void copyToTree(ContentResolver resolver, File source, Uri target, boolean top,
            byte[] buffer, long[] copied, String owner, StringBuilder times) throws IOException {
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("cannot read " + source);
        }
        // Sorted, so files are copied and their times recorded in name order.
        Arrays.sort(children);
        for (File child : children) {
            if (top && child.getName().equals(MARKETPLACE)) {
                continue;
            }
            String relative = owner + "/" + child.getName();
            addTime(times, child, relative);
            if (child.isDirectory()) {
                Uri childFolder = create(resolver, target, DocumentsContract.Document.MIME_TYPE_DIR, child.getName());
                copyToTree(resolver, child, childFolder, false, buffer, copied, relative, times);
            } else if (child.isFile()) {
                Uri childFile = create(resolver, target, "application/octet-stream", child.getName());
                try (InputStream in = new FileInputStream(child);
                        OutputStream out = resolver.openOutputStream(childFile, "w")) {
                    if (out == null) {
                        throw new IOException("cannot write " + child.getName());
                    }
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        copied[1] += read;
                    }
                }
                // Counted after the streams close, so a file whose close fails is not counted and
                // the copy fails.
                copied[0]++;
            }
        }
    }

    private static void addTime(StringBuilder times, File file, String path) {
        long modified = file.lastModified();
        // lastModified is 0 when the time cannot be read. Such entries are left out and keep
        // whatever time the restore gives them.
        if (modified > 0) {
            times.append("time=").append(modified).append(' ').append(path).append('\n');
        }
    }

    /**
     * Sets the modification times a marker records for the paths under {@code prefix} below
     * {@code root}; paths with unsafe names are skipped and nothing is created.
     * Returns how many times were set.
     */
    static int applyTimes(File root, String markerText, String prefix) {
        if (markerText == null) {
            return 0;
        }
        java.util.regex.Matcher lines = MARKER_TIME.matcher(markerText);
        int applied = 0;
        while (lines.find()) {
            String path = lines.group(2);
            if (!path.startsWith(prefix)) {
                continue;
            }
            // The -1 limit keeps empty elements, so a doubled or trailing slash yields an empty
            // name and the line is skipped. Example: "p//x" splits into "p", "", "x".
            String[] names = path.split("/", -1);
            boolean safe = true;
            for (String name : names) {
                safe &= validName(name);
            }
            if (!safe) {
                continue;
            }
            File target = new File(root, path);
            try {
                // exists is tested first, so missing paths are neither created nor counted. A time
                // too large for a long throws and leaves just that path unchanged.
                if (target.exists()
                        && target.setLastModified(Long.parseLong(lines.group(1)))) {
                    applied++;
                }
            } catch (RuntimeException malformed) {
                // an unparseable number in the marker: this one time stays as it is
            }
        }
        return applied;
    }

    /** Writes the marker that completes a copy, with its file and byte counts and the recorded times. */
    private static void writeMarker(Context context, ContentResolver resolver, Uri backup,
            long stamp, long[] copied, CharSequence times) throws IOException {
        Uri marker = create(resolver, backup, "text/plain", MARKER);
        // readable for whoever opens it in a file manager
        String text = "Dark Souls II (Android port): save backup of "
                + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(stamp)) + ".\n"
                + "Restore it in the game: CTRL, Save backups. This file marks the backup as complete.\n"
                + "files=" + copied[0] + "\n" + "bytes=" + copied[1] + "\n" + times;
        try (OutputStream out = resolver.openOutputStream(marker, "w")) {
            if (out == null) {
                throw new IOException("cannot write " + MARKER);
            }
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The date and time a player reads for a copy's stamp. */
    static String label(long stamp) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(stamp));
    }

    /** The dated copies in the folder, newest first; incomplete ones (no marker) only when asked for. */
    static List<Backup> list(Context context, Uri tree, boolean incomplete) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        List<Backup> backups = new ArrayList<>();
        Uri at;
        try {
            at = rootDocument(tree);
        } catch (RuntimeException badProvider) {
            throw new IOException(String.valueOf(badProvider.getMessage()), badProvider);
        }
        for (Entry entry : children(resolver, tree, at)) {
            if (!entry.folder || !NAME.matcher(entry.name).matches()) {
                continue;
            }
            Date parsed;
            try {
                parsed = stampFormat().parse(entry.name.substring(PREFIX.length()));
            } catch (java.text.ParseException e) {
                // the name fits and the fields do not: not a backup to read
                continue;
            }
            if (parsed == null) {
                continue;
            }
            // the marker tells whether the copy finished
            Uri marker = null;
            try {
                // The marker counts only as a file directly in the copy's folder.
                for (Entry child : children(resolver, tree, entry.uri)) {
                    if (!child.folder && MARKER.equals(child.name)) {
                        marker = child.uri;
                        break;
                    }
                }
            } catch (IOException unreadable) {
                // read as incomplete
            }
            if (marker == null && !incomplete) {
                continue;
            }
            backups.add(new Backup(tree, entry.uri, entry.name, parsed.getTime(), marker));
        }
        // Descending name order is newest first because the stamp is zero-padded and runs from
        // year down to second.
        backups.sort((a, b) -> b.name.compareTo(a.name));
        return backups;
    }

    /** Which copies to keep, names newest first: the newest {@link #KEEP_NEWEST} and one for each of the newest {@link #KEEP_DAYS} days. */
    static Set<String> retained(List<String> newestFirst) {
        Set<String> retained = new HashSet<>();
        Set<String> days = new HashSet<>();
        for (int i = 0; i < newestFirst.size(); i++) {
            String name = newestFirst.get(i);
            if (i < KEEP_NEWEST) {
                retained.add(name);
            }
            // The ten characters after PREFIX are the yyyy-MM-dd part of the stamp. Names come
            // newest first, so the first name seen for a day is that day's newest copy.
            String day = name.substring(PREFIX.length(), PREFIX.length() + 10);
            // The size test comes first, so days.add is not called once KEEP_DAYS days are held
            // and older days never count. With 10 newest and 7 days, at most 17 names are kept,
            // fewer when the two sets overlap.
            if (days.size() < KEEP_DAYS && days.add(day)) {
                retained.add(name);
            }
        }
        return retained;
    }

    /**
     * Which copies to keep, names newest first with the sizes their markers record (-1 when unknown,
     * counted as the largest known size): at least {@link #KEEP_MIN}, then within {@link #BUDGET_BYTES}.
     */
    static Set<String> retained(List<String> newestFirst, List<Long> bytes) {
        // Both lists must be index-aligned and newest first. Names must match NAME, because the
        // day is cut from fixed positions. A name that appears nowhere in order is dropped.
        int size = newestFirst.size();
        // the newest first, whatever their weight
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < Math.min(KEEP_MIN, size); i++) {
            order.add(i);
        }
        // then one per day, then the rest of the newest
        Set<String> days = new HashSet<>();
        for (int i = 0; i < size; i++) {
            String day = newestFirst.get(i).substring(PREFIX.length(), PREFIX.length() + 10);
            if (days.size() < KEEP_DAYS && days.add(day) && !order.contains(i)) {
                order.add(i);
            }
        }
        for (int i = 0; i < Math.min(KEEP_NEWEST, size); i++) {
            if (!order.contains(i)) {
                order.add(i);
            }
        }
        // Unknown sizes (-1) weigh as much as the largest known one. When no size is known the
        // fallback stays 0 and every copy weighs nothing, so only the count rules apply.
        long fallback = 0;
        for (long recorded : bytes) {
            fallback = Math.max(fallback, recorded);
        }
        Set<String> retained = new HashSet<>();
        long spent = 0;
        // Once KEEP_MIN are in, the walk stops at the first copy that would overflow the budget,
        // and later, smaller copies are not tried. Example with 20 MiB copies: 20, 40 and 60 MiB
        // for the first three; the fourth would make 80 MiB, over 64 MiB, so three are kept. With
        // 30 MiB copies the first three total 90 MiB and are kept anyway.
        for (int index : order) {
            long weight = bytes.get(index) < 0 ? fallback : bytes.get(index);
            if (retained.size() >= KEEP_MIN && spent + weight > BUDGET_BYTES) {
                break;
            }
            retained.add(newestFirst.get(index));
            spent += weight;
        }
        return retained;
    }

    /** The byte count a marker records, or -1. */
    static long markerBytes(String markerText) {
        if (markerText == null) {
            return -1;
        }
        java.util.regex.Matcher sizes = MARKER_BYTES.matcher(markerText);
        try {
            // A number too large for a long reads as -1, the same as no number at all.
            return sizes.find() ? Long.parseLong(sizes.group(1)) : -1;
        } catch (NumberFormatException unreadable) {
            return -1;
        }
    }

    private static void prune(Context context, ContentResolver resolver, Uri tree) {
        try {
            List<Backup> backups = list(context, tree, true);
            List<String> names = new ArrayList<>();
            List<Long> bytes = new ArrayList<>();
            for (Backup copy : backups) {
                // Incomplete copies take no part in the keep rules; they are judged only by age
                // below.
                if (!copy.complete) {
                    continue;
                }
                names.add(copy.name);
                bytes.add(markerBytes(readMarker(resolver, copy.marker)));
            }
            Set<String> keep = retained(names, bytes);
            long now = System.currentTimeMillis();
            for (Backup copy : backups) {
                // an incomplete copy is kept only while it might still finish
                boolean stale = copy.complete ? !keep.contains(copy.name) : now - copy.time > ABANDONED_MS;
                if (stale) {
                    delete(resolver, tree, copy.uri);
                    Log.i(TAG, "save backups: removed " + copy.name + (copy.complete ? "" : " (incomplete)"));
                }
            }
        } catch (IOException | RuntimeException pruning) {
            Log.w(TAG, "save backups: clean-up failed: " + pruning);
        }
    }

    // Restore: staged here, applied at the next start.

    /** The staged restore, and where the replaced saves are kept. */
    static final String PENDING = "save_restore_pending";
    static final String BEFORE_RESTORE = "user_before_restore";
    /** The staged backup's name and the times from its marker. */
    private static final String PENDING_NAME = "restore.txt";
    private static final String PENDING_TIMES = "times.txt";
    /** A stage in progress; renamed to {@link #PENDING} once complete. */
    private static final String PENDING_STAGING = "save_restore_pending.tmp";
    /** How many sets of replaced saves are kept. */
    static final int KEEP_BEFORE_RESTORE = 3;

    static boolean hasPendingRestore(Context context) {
        return new File(appRoot(context), PENDING).isDirectory();
    }

    /** Removes a staged restore and any stage in progress. */
    static void cancelPendingRestore(Context context) {
        synchronized (COPY_LOCK) {
            deleteRecursively(new File(appRoot(context), PENDING_STAGING));
            deleteRecursively(new File(appRoot(context), PENDING));
        }
        Log.i(TAG, "save backups: restore cancelled");
    }

    /**
     * Copies the save folders out of one backup into the pending restore: nothing under {@code user/}
     * is touched, the next start moves the staged folders in.
     * Fails when the copy holds fewer files than its marker records.
     */
    static void prepareRestore(Context context, Backup backup) throws IOException {
        synchronized (COPY_LOCK) {
            ContentResolver resolver = context.getContentResolver();
            File root = appRoot(context);
            File inProgress = new File(root, PENDING_STAGING);
            // A stage left over from an earlier attempt is cleared first, so the files counted
            // belong to this restore only.
            deleteRecursively(inProgress);
            try {
                if (!inProgress.mkdirs()) {
                    throw new IOException("cannot create " + inProgress);
                }
                long[] copied = new long[2];
                byte[] buffer = new byte[64 * 1024];
                String times = null;
                for (Entry child : children(resolver, backup.tree, backup.uri)) {
                    // Only folders become profile folders. Loose files other than the marker are
                    // ignored, and a folder whose name could leave the stage is skipped.
                    if (child.folder && validName(child.name)) {
                        copyFromTree(resolver, backup.tree, child.uri, new File(inProgress, child.name),
                                buffer, copied);
                    } else if (!child.folder && MARKER.equals(child.name)) {
                        times = readMarker(resolver, child.uri);
                    }
                }
                if (saveFolders(inProgress).isEmpty()) {
                    throw new IOException(context.getString(R.string.backup_empty));
                }
                // The marker sits beside the profile folders, so it is not counted, just as backUp
                // did not count it. A result of -1 (no marker or no files line) skips the check.
                // Example: a marker recording 12 files with 11 arriving fails the stage.
                long expected = markerFiles(times);
                if (expected >= 0 && expected != copied[0]) {
                    throw new IOException("incomplete (" + copied[0] + " of " + expected + " files)");
                }
                // restore.txt and times.txt are plain files at the stage's top, so saveFolders
                // never takes them for profiles.
                writeText(new File(inProgress, PENDING_NAME), backup.name);
                if (times != null) {
                    writeText(new File(inProgress, PENDING_TIMES), times);
                }
                File pending = new File(root, PENDING);
                // renameTo does not replace an existing folder, so an older pending restore is
                // removed first. The pending folder only ever appears complete: a crash before the
                // rename leaves only the .tmp folder, which the next start discards.
                deleteRecursively(pending);
                if (!inProgress.renameTo(pending)) {
                    throw new IOException("cannot move " + inProgress);
                }
                Log.i(TAG, "save backups: " + backup.name + " (" + copied[0] + " files) waits for the next start");
            } catch (IOException | RuntimeException copying) {
                deleteRecursively(inProgress);
                throw copying;
            }
        }
    }

    /** A single path element that cannot leave its folder. */
    private static boolean validName(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..") && name.indexOf('/') < 0;
    }

    private static void copyFromTree(ContentResolver resolver, Uri tree, Uri source, File target, byte[] buffer,
            long[] copied) throws IOException {
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("cannot create " + target);
        }
        for (Entry child : children(resolver, tree, source)) {
            if (!validName(child.name)) {
                continue;
            }
            File out = new File(target, child.name);
            if (child.folder) {
                copyFromTree(resolver, tree, child.uri, out, buffer, copied);
            } else {
                try (InputStream in = resolver.openInputStream(child.uri);
                        OutputStream file = new FileOutputStream(out)) {
                    if (in == null) {
                        throw new IOException("cannot read " + child.name);
                    }
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        file.write(buffer, 0, read);
                        copied[1] += read;
                    }
                }
                copied[0]++;
            }
        }
    }

    private static String readMarker(ContentResolver resolver, Uri marker) {
        try (InputStream in = resolver.openInputStream(marker)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // the cap keeps a changed file from ever meaning an unbounded read
            while ((read = in.read(buffer)) > 0 && text.size() < 1024 * 1024) {
                text.write(buffer, 0, read);
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    static long markerFiles(String markerText) {
        if (markerText == null) {
            return -1;
        }
        java.util.regex.Matcher counts = MARKER_FILES.matcher(markerText);
        try {
            return counts.find() ? Long.parseLong(counts.group(1)) : -1;
        } catch (NumberFormatException unreadable) {
            return -1;
        }
    }

    /**
     * Moves a staged restore into place and returns the message to show, or null when none is
     * pending. Runs before the game starts, so nothing reads the game's files meanwhile.
     */
    static String applyPendingRestore(Context context) {
        File root = appRoot(context);
        // a stage that never finished is not a restore
        deleteRecursively(new File(root, PENDING_STAGING));
        File pending = new File(root, PENDING);
        if (!pending.isDirectory()) {
            return null;
        }
        String name = readText(new File(pending, PENDING_NAME));
        // absent when the backup had no marker
        String times = readText(new File(pending, PENDING_TIMES));
        // one folder for the saves this restore replaces
        File before = new File(new File(root, BEFORE_RESTORE),
                new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()));
        File userRoot = userRoot(context);
        int moved = 0;
        int failed = 0;
        for (File snapshot : saveFolders(pending)) {
            File current = new File(new File(userRoot, snapshot.getParentFile().getName()), TITLE_ID);
            File saved = new File(new File(before, snapshot.getParentFile().getName()), TITLE_ID);
            // The current saves move aside before the staged ones move in. If that move fails, the
            // profile stays as it is, and its staged copy is removed with the rest of the stage
            // below.
            if (current.exists()) {
                saved.getParentFile().mkdirs();
                if (!current.renameTo(saved)) {
                    Log.e(TAG, "save restore: could not move " + current + " aside; profile "
                            + snapshot.getParentFile().getName() + " unchanged");
                    failed++;
                    continue;
                }
            }
            // A profile that does not exist here gets its folder created; in that case saved never
            // exists.
            current.getParentFile().mkdirs();
            if (snapshot.renameTo(current)) {
                // marketplace content is not in the backup: the previous one moves back in
                File packs = new File(saved, MARKETPLACE);
                if (packs.exists() && !packs.renameTo(new File(current, MARKETPLACE))) {
                    Log.w(TAG, "save restore: " + packs + " stays aside");
                }
                moved++;
                // The staged files carry the time they were copied. applyTimes sets the times the
                // marker recorded, limited to paths under this profile.
                int rewound = applyTimes(userRoot, times, snapshot.getParentFile().getName() + "/");
                Log.i(TAG, "save restore: profile " + snapshot.getParentFile().getName() + " from " + name
                        + " (" + rewound + " file and folder times)"
                        + (saved.exists() ? "; the previous save is in " + saved : ""));
            } else {
                Log.e(TAG, "save restore: could not move " + snapshot + " to " + current);
                // Moving the previous saves back keeps the profile's old state when the staged
                // ones could not move in.
                if (saved.exists() && !saved.renameTo(current)) {
                    Log.e(TAG, "save restore: the previous save stays in " + saved);
                }
                failed++;
            }
        }
        // The stage is removed whatever happened, so a failed restore is not tried again at the
        // next start. The copy in the tree is left untouched.
        deleteRecursively(pending);
        // Folder names are yyyyMMdd-HHmmss, so name order is time order. keepNewest keeps the
        // three latest sets of replaced saves, this one among them.
        keepNewest(new File(root, BEFORE_RESTORE), KEEP_BEFORE_RESTORE);
        // moved == 0 also covers a stage that held no profile folder.
        if (moved == 0 || failed > 0) {
            Log.e(TAG, "save restore of " + name + ": " + moved + " profiles restored, " + failed + " failed");
            return context.getString(R.string.backup_restore_start_failed);
        }
        // the restored saves are what the last copy holds: no new copy of them is needed
        prefs(context).edit().putString(SIGNATURE, signature(userRoot)).apply();
        String shown = String.valueOf(name);
        try {
            Date stamp = name != null && name.startsWith(PREFIX)
                    ? stampFormat().parse(name.substring(PREFIX.length())) : null;
            if (stamp != null) {
                shown = label(stamp.getTime());
            }
        } catch (java.text.ParseException e) {
            // a name this build did not write reads as itself
        }
        return context.getString(R.string.backup_restored, shown);
    }

    /** Keeps the newest folders by name, the rest go. */
    private static void keepNewest(File directory, int keep) {
        File[] copies = directory.listFiles(file -> file.isDirectory());
        // listFiles returns null when the folder does not exist, as when no restore has moved
        // saves aside.
        if (copies == null || copies.length <= keep) {
            return;
        }
        Arrays.sort(copies, (a, b) -> b.getName().compareTo(a.getName()));
        for (int i = keep; i < copies.length; i++) {
            deleteRecursively(copies[i]);
            Log.i(TAG, "save restore: removed " + copies[i]);
        }
    }

    private static void deleteRecursively(File path) {
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Failed deletions are ignored, and a missing path does nothing.
        path.delete();
    }

    private static void writeText(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                text.write(buffer, 0, read);
            }
            // For the times text, trimming removes only the outer whitespace, and the line
            // patterns still match.
            return new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException unreadable) {
            return null;
        }
    }

    /** Checks the saves every {@link #CHECK_MS} on a background thread and copies them when they changed. */
    static final class Worker {
        private final Context context;

        Worker(Context context) {
            // The application context outlives any activity, and the thread holds it for its whole
            // life.
            this.context = context.getApplicationContext();
            Thread thread = new Thread(this::run, "DS2 save backups");
            // A daemon thread does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }

        /** Runs the check now instead of at the next deadline. */
        void checkSoon() {
            synchronized (signal) {
                poked = true;
                signal.notifyAll();
            }
        }

        /** Ends the thread at its next wake-up; a copy in flight finishes. */
        private boolean stopped;

        void shutdown() {
            synchronized (signal) {
                stopped = true;
                signal.notifyAll();
            }
        }

        private final Object signal = new Object();
        private boolean poked;

        /** Waits out one deadline, a poke cutting it short when allowed; false means the worker is stopped. */
        private boolean pause(long millis, boolean allowPoke) {
            // elapsedRealtime is not moved by clock changes, so a wall-clock jump neither shortens
            // nor stretches the wait.
            long limit = SystemClock.elapsedRealtime() + millis;
            synchronized (signal) {
                while (!stopped) {
                    // During the STILL_MS wait a poke stays set and cuts the next CHECK_MS wait
                    // short instead.
                    if (allowPoke && poked) {
                        poked = false;
                        return true;
                    }
                    // left is recomputed after every wake-up, so spurious or unrelated
                    // notifications only resume the wait.
                    long left = limit - SystemClock.elapsedRealtime();
                    if (left <= 0) {
                        return true;
                    }
                    try {
                        signal.wait(left);
                    } catch (InterruptedException cut) {
                        // An interrupt ends the worker the same way shutdown does.
                        return false;
                    }
                }
                return false;
            }
        }

        private void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // The first check comes after one CHECK_MS or the first poke, not at start.
            while (pause(CHECK_MS, true)) {
                try {
                    check();
                } catch (RuntimeException e) {
                    Log.w(TAG, "save backups: check failed: " + e);
                }
            }
        }

        private void check() {
            if (folder(context) == null) {
                // off until a folder is picked
                return;
            }
            File userRoot = userRoot(context);
            String signature = signature(userRoot);
            SharedPreferences prefs = prefs(context);
            // An equal stored signature means this state is already copied.
            if (signature.isEmpty() || signature.equals(prefs.getString(SIGNATURE, ""))) {
                return;
            }
            // Example: a last copy 300,000 ms ago is under the 600,000 ms interval, so the check
            // returns. The change stays unrecorded, so a later check copies it.
            long last = prefs.getLong(LAST_BACKUP, 0);
            long now = System.currentTimeMillis();
            if (now >= last && now - last < MIN_INTERVAL_MS) { // a clock that moved back does not hold the copy off
                return;
            }
            // the saves must stay put for a while before they are copied
            if (!pause(STILL_MS, false)) {
                // A stop during the wait ends the check without copying.
                return;
            }
            if (!signature.equals(SaveBackups.signature(userRoot))) {
                // still writing: the next check takes it
                return;
            }
            try {
                backUp(context);
            } catch (SaveChanged raced) {
                Log.i(TAG, "save backups: the game saved during the copy; again at the next check");
            } catch (IOException e) {
                Log.w(TAG, "save backups: backup failed: " + e);
            }
        }

    }

    /**
     * The save-backup dialog: the folder setting, the list of copies and their restore buttons.
     * The folder is read on a worker thread; results for an outdated page are dropped.
     */
    static final class Page {
        private boolean offered;
        private int generation;

        private final long pickedAt = System.currentTimeMillis();

        private final RuntimeActivity activity;
        private final AlertDialog dialog;
        private final LinearLayout content;
        private final boolean offerNewest;

        Page(RuntimeActivity activity, boolean offerNewest) {
            this.activity = activity;
            this.offerNewest = offerNewest;
            content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            int side = dp(20);
            content.setPadding(side, dp(8), side, dp(8));
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content);
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.backup_title))
                    .setView(scroll)
                    .setNegativeButton(activity.getString(R.string.backup_close), null)
                    .create();
        }

        /** Shows the page and starts reading the folder. */
        void show() {
            dialog.show();
            render();
        }

        /** Pixels from density-independent units. */
        private int dp(float dip) {
            return Math.round(dip * activity.getResources().getDisplayMetrics().density);
        }

        private TextView text(LinearLayout into, String value, boolean bold) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, bold ? 16 : 14);
            if (bold) {
                view.setTypeface(Typeface.DEFAULT_BOLD);
            }
            view.setPadding(0, dp(8), 0, dp(2));
            into.addView(view);
            return view;
        }

        private TextView hint(LinearLayout into, String value) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            view.setAlpha(0.7f);
            view.setPadding(0, dp(2), 0, dp(4));
            into.addView(view);
            return view;
        }

        private Button button(LinearLayout bar, int label, View.OnClickListener click) {
            Button button = new Button(activity);
            button.setText(activity.getString(label));
            button.setAllCaps(false);
            button.setOnClickListener(click);
            bar.addView(button);
            return button;
        }

        private LinearLayout row() {
            LinearLayout bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            content.addView(bar);
            return bar;
        }

        private void toast(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }

        private void render() {
            // Each render bumps generation. A folder read started by an earlier render then sees a
            // different number and drops its result.
            int mine = ++generation;
            content.removeAllViews();

            // filled with the restore-latest prompt when there is no save
            LinearLayout top = new LinearLayout(activity);
            top.setOrientation(LinearLayout.VERTICAL);
            content.addView(top);

            hint(content, activity.getString(R.string.backup_explain));

            // a restore waiting for a restart says so
            if (SaveBackups.hasPendingRestore(activity)) {
                text(content, activity.getString(R.string.backup_pending), true)
                        .setTextColor(android.graphics.Color.rgb(255, 196, 80));
                LinearLayout bar = row();
                button(bar, R.string.backup_restart_now, click -> activity.restartGame());
                button(bar, R.string.backup_pending_cancel, click -> {
                    SaveBackups.cancelPendingRestore(activity);
                    render();
                });
            }

            Uri stored = SaveBackups.folderSetting(activity);
            if (stored == null) {
                text(content, activity.getString(R.string.backup_folder,
                        activity.getString(R.string.backup_off)), true);
                hint(content, activity.getString(R.string.backup_pick_hint));
                button(row(), R.string.backup_choose, click -> choose());
                return;
            }

            // filled in once the folder is read
            TextView folderLine = text(content, activity.getString(R.string.backup_folder, "\u2026"), true);
            TextView lost = hint(content, activity.getString(R.string.backup_folder_lost));
            lost.setVisibility(View.GONE);
            lost.setTextColor(android.graphics.Color.rgb(255, 196, 80));
            lost.setAlpha(1f);

            LinearLayout bar = row();
            button(bar, R.string.backup_choose, click -> choose());
            button(bar, R.string.backup_turn_off, click -> {
                // the folder is untouched: picking it again later finds the copies again
                SaveBackups.setFolder(activity, null);
                activity.stopSaveBackups();
                toast(activity.getString(R.string.backup_turned_off));
                render();
            });

            // enabled once the folder and a save are known
            Button now = button(bar, R.string.backup_now, null);
            now.setEnabled(false);

            text(content, activity.getString(R.string.backup_list), true);
            LinearLayout copies = new LinearLayout(activity);
            copies.setOrientation(LinearLayout.VERTICAL);
            content.addView(copies);
            TextView reading = hint(copies, activity.getString(R.string.backup_reading));
            now.setOnClickListener(click -> backUpNow(now, reading));

            // the folder is read off the UI thread
            new Thread(() -> {
                String name = SaveBackups.describe(activity, stored);
                boolean reachable = SaveBackups.hasAccess(activity, stored);
                List<Backup> backups = null;
                String failure = null;
                if (reachable) {
                    try {
                        backups = SaveBackups.list(activity, stored, false);
                    } catch (IOException | RuntimeException unreadable) {
                        failure = String.valueOf(unreadable.getMessage());
                    }
                }
                boolean hasSave = SaveBackups.hasSave(activity);
                List<Backup> ready = backups;
                String error = failure;
                activity.runOnUiThread(() -> {
                    if (mine != generation || !dialog.isShowing()) {
                        // dismissed or rebuilt meanwhile
                        return;
                    }
                    folderLine.setText(activity.getString(R.string.backup_folder, name));
                    lost.setVisibility(reachable ? View.GONE : View.VISIBLE);
                    // a copy needs a folder to go to and a save to make one of
                    now.setEnabled(reachable && hasSave);
                    fill(top, copies, reading, ready, error, hasSave);
                });
            }, "DS2 save backups page").start();
        }

        private void fill(LinearLayout field, LinearLayout copies, TextView reading, List<Backup> backups,
                String failure, boolean hasSave) {
            if (backups == null) {
                reading.setText(failure != null ? activity.getString(R.string.backup_failed, failure) : "");
                return;
            }
            Backup offer = null;
            if (offerNewest && !offered) {
                // offered once per page, and only a copy made before the folder was picked
                offered = true;
                for (Backup copy : backups) {
                    // Stamps have whole seconds, and copies come newest first, so the first copy
                    // at least two seconds older than the page is the one offered. Example: with
                    // the page built at 100.5 s, a copy named 99 s gives 101 and is not offered;
                    // one named 98 s gives 100 and is.
                    if (copy.time + 2000 < pickedAt) {
                        offer = copy;
                        break;
                    }
                }
            }
            if (backups.isEmpty()) {
                reading.setText(activity.getString(R.string.backup_none));
                return;
            }
            copies.removeView(reading);
            Backup newest = backups.get(0);
            // Without a save, the newest copy is offered at the top, in the space render left for
            // it.
            if (!hasSave) {
                TextView none = text(field, activity.getString(R.string.backup_no_save), true);
                none.setTextColor(android.graphics.Color.rgb(255, 196, 80));
                Button latest = new Button(activity);
                latest.setText(activity.getString(R.string.backup_restore_latest, newest.label()));
                latest.setAllCaps(false);
                latest.setTypeface(Typeface.DEFAULT_BOLD);
                latest.setOnClickListener(click -> restore(newest));
                field.addView(latest);
            }
            for (Backup copy : backups) {
                LinearLayout entry = new LinearLayout(activity);
                entry.setOrientation(LinearLayout.HORIZONTAL);
                entry.setGravity(android.view.Gravity.CENTER_VERTICAL);
                TextView label = new TextView(activity);
                label.setText(copy.label());
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                entry.addView(label, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                button(entry, R.string.backup_restore, click -> restore(copy));
                copies.addView(entry);
            }
            if (offer != null) {
                Backup chosen = offer;
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.backup_found_title))
                        .setMessage(activity.getString(hasSave
                                ? R.string.backup_found_message_has_save : R.string.backup_found_message, chosen.label()))
                        .setPositiveButton(activity.getString(R.string.backup_restore),
                                (d, which) -> restore(chosen))
                        .setNegativeButton(activity.getString(R.string.backup_not_now), null)
                        .show();
            }
        }

        private void choose() {
            dialog.dismiss();
            activity.chooseSaveBackupFolder();
        }

        private void backUpNow(Button now, TextView reading) {
            // Disabled at once, so a second tap cannot start a second copy; render builds a fresh
            // button afterwards.
            now.setEnabled(false);
            now.setText(activity.getString(R.string.backup_working));
            new Thread(() -> {
                String done;
                try {
                    done = backUp(activity) != null
                            ? activity.getString(R.string.backup_done)
                            : activity.getString(R.string.backup_nothing);
                } catch (SaveChanged raced) {
                    done = activity.getString(R.string.backup_raced);
                } catch (RuntimeException | IOException e) {
                    done = activity.getString(R.string.backup_failed, String.valueOf(e.getMessage()));
                }
                String result = done;
                activity.runOnUiThread(() -> {
                    toast(result);
                    if (dialog.isShowing()) {
                        render();
                    }
                });
            }, "DS2 save backup").start();
        }

        /** Stages the backup off the UI thread, then offers to restart the game. */
        private void restore(Backup backup) {
            // Not cancelable, so it stays up until staging ends.
            AlertDialog busy = new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.backup_restoring))
                    .setCancelable(false)
                    .show();
            new Thread(() -> {
                String failure = null;
                try {
                    SaveBackups.prepareRestore(activity, backup);
                } catch (IOException | RuntimeException staging) {
                    failure = String.valueOf(staging.getMessage());
                }
                String problem = failure;
                activity.runOnUiThread(() -> {
                    // The activity may have gone while staging ran, and the dialogs need its
                    // window: a destroyed one has already closed it.
                    if (!activity.isDestroyed()) {
                        busy.dismiss();
                    }
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (problem != null) {
                        new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.backup_restore_failed, problem))
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }
                    if (dialog.isShowing()) {
                        render();
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.backup_restore_title))
                            .setMessage(activity.getString(R.string.backup_restore_message, backup.label()))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.backup_restart_now),
                                    (d, which) -> activity.restartGame())
                            .setNeutralButton(activity.getString(R.string.restart_later),
                                    (d, which) -> toast(activity.getString(R.string.backup_restore_later)))
                            .setNegativeButton(activity.getString(R.string.touch_cancel), (d, which) -> {
                                // Cancelling removes the stage just written; the saves under user/
                                // were never touched.
                                SaveBackups.cancelPendingRestore(activity);
                                if (dialog.isShowing()) {
                                    render();
                                }
                            })
                            .show();
                });
            }, "DS2 save restore").start();
        }
    }
}
