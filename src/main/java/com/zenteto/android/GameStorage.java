package com.zenteto.android;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the game files live. Each storage volume (internal storage, SD card) offers the app's
 * external files dir, under which a "game" folder holds the disc contents. A user-chosen custom
 * root, if set and holding default.xex, takes precedence.
 *
 * The functions taking plain File paths hold the decisions without needing a Context.
 */
final class GameStorage {
    static final String README = "README.txt";
    // Game files go under the app's "game" folder on a volume, e.g.
    //   <root>/game/Default.xex
    private static final String PREFERENCES = "game_storage";
    private static final String CUSTOM_ROOT = "custom_root";
    private static final String README_TEXT =
            "Copy the game files here so that game/Default.xex (and the rest of the disc) exist.\n"
                    + "The game uses the first storage (internal or SD card) whose game folder has default.xex,\n"
                    + "otherwise this folder on the internal storage.\n";

    private GameStorage() {
    }

    // The app's external files dirs on every storage volume, in the order the system reports them
    // (primary storage first), skipping volumes that are currently unavailable.
    static List<File> volumes(Context context) {
        List<File> result = new ArrayList<File>();
        File[] roots = context.getExternalFilesDirs(null);
        if (roots != null) {
            for (File root : Arrays.asList(roots)) {
                // getExternalFilesDirs holds null entries for volumes that are currently
                // unavailable.
                if (root != null) result.add(root);
            }
        }
        return result;
    }

    // The root of the storage volume, derived from a per-app external files dir
    // (<root>/Android/data/<pkg>/files → walk up 4 levels).
    static File volumeRoot(File appExternalFilesDir) {
        File root = appExternalFilesDir;
        // Four parents lead from files up to the volume root, e.g.
        // /storage/emulated/0/Android/data/<pkg>/files becomes /storage/emulated/0. A path with
        // fewer levels yields null, which callers skip.
        for (int i = 0; i < 4 && root != null; i++) root = root.getParentFile();
        return root;
    }

    // Creates <volume>/game on each volume plus a README.txt explaining
    // how to populate it. READMEs are created once and then left for the user to edit. Returns
    // the README paths that were newly created.
    static List<String> createFolders(List<File> volumes) {
        List<String> created = new ArrayList<String>();
        for (File volume : volumes) {
            File game = new File(volume, "game");
            game.mkdirs();
            File readme = new File(game, README);
            // An existing README is never overwritten, which keeps user edits. The isDirectory
            // check skips volumes where mkdirs failed.
            if (!readme.exists() && game.isDirectory()) {
                try (OutputStream out = new FileOutputStream(readme)) {
                    out.write(README_TEXT.getBytes(StandardCharsets.UTF_8));
                    // The path is recorded only after the write succeeds, so a failed write is
                    // neither reported nor scanned.
                    created.add(readme.getAbsolutePath());
                } catch (IOException ignored) {
                }
            }
        }
        return created;
    }

    // Creates the folders and hands every newly created README to the media scanner so it gets
    // indexed.
    static void prepare(Context context) {
        List<String> readmes = createFolders(volumes(context));
        // scanFile is called only when there is something new to index.
        if (!readmes.isEmpty()) {
            MediaScannerConnection.scanFile(
                    context.getApplicationContext(), readmes.toArray(new String[0]), null, null);
        }
    }

    // The custom root if it holds default.xex, else the first volume's game folder that does,
    // else the game folder on the first volume (or on the fallback when there is no volume).
    static File selectGameDir(File customGameRoot, List<File> volumes, File fallbackVolume) {
        if (customGameRoot != null && hasDefaultXex(customGameRoot)) {
            return customGameRoot;
        }
        for (File v : volumes) {
            File game = new File(v, "game");
            if (hasDefaultXex(game)) {
                return game;
            }
        }

        // With no volume the game folder sits under the fallback, so the result is never null.
        return new File((volumes.isEmpty() ? fallbackVolume : volumes.get(0)), "game");
    }

    // The game directory in use, falling back to the internal files dir when no volume exists.
    static File gameDir(Context context) {
        return selectGameDir(customRoot(context), volumes(context), context.getFilesDir());
    }

    private static File appRoot(Context context) {
        File appDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (appDir != null) return appDir;
        return context.getFilesDir();
    }

    // The per-volume app-files directory on the same storage volume as gameDir(). Falls back to
    // the app root when gameDir() lies on none of the volumes.
    static File gameVolumeAppDir(Context context) {
        return volumeAppDirFor(gameDir(context), volumes(context), appRoot(context));
    }

    static File volumeAppDirFor(File gameDir, List<File> volumes, File appRoot) {
        String gamePath = gameDir.getAbsolutePath();
        for (File v : volumes) {
            File root = volumeRoot(v);
            if (root == null) continue;
            String rootPath = root.getAbsolutePath();
            // The separator suffix keeps a root such as /storage/emulated/0 from matching
            // /storage/emulated/01/game; an exact match covers a game dir that is the volume root
            // itself.
            if (gamePath.equals(rootPath) || gamePath.startsWith(rootPath + File.separator)) {
                return v;
            }
        }
        return appRoot;
    }

    // Where the DLC package goes: <gameDir>/dlc when the game dir is the custom root and writable,
    // otherwise dlc/ in the app dir on the game's volume.
    static File dlcDir(Context context) {
        File customRoot = customRoot(context);
        File gameDir = gameDir(context);
        // gameDir equals customRoot only when the custom root was selected, which requires it to
        // hold default.xex. A custom root without default.xex falls through to the volume app dir.
        if (customRoot != null && gameDir.equals(customRoot) && gameDir.canWrite()) {
            return new File(gameDir, "dlc");
        }
        return new File(gameVolumeAppDir(context), "dlc");
    }

    // Every folder that may hold a DLC package, without duplicates.
    static List<File> dlcPackageDirs(Context context) {
        List<File> dirs = new ArrayList<File>();
        File[] candidates = new File[] {
                new File(gameDir(context), "dlc"),
                dlcDir(context),
                new File(appRoot(context), "dlc")
        };
        for (File dir : candidates) {
            // File.equals compares paths, so duplicates are dropped and the first occurrence keeps
            // its place in the search order.
            if (!dirs.contains(dir)) {
                dirs.add(dir);
            }
        }
        return dirs;
    }

    // The first non-empty, non-hidden file in any DLC folder, or null.
    static File dlcPackage(Context context) {
        for (File dir : dlcPackageDirs(context)) {
            File[] children = dir.listFiles();
            if (children == null) continue;
            for (File file : children) {
                // Empty files and dot-files are skipped. listFiles gives no guaranteed order, so
                // with several candidates in one folder the choice is up to the system listing.
                if (file.isFile() && file.length() > 0 && !file.getName().startsWith(".")) {
                    return file;
                }
            }
        }
        return null;
    }

    // The installed-DLC folder under a user root: 0000000000000000/465307E4/00000002.
    private static File installedDlcDir(File base) {
        return new File(base, "0000000000000000/465307E4/00000002");
    }

    private static boolean hasEntries(File dir) {
        String[] entries = dir.list();
        return entries != null && entries.length > 0;
    }

    // Where to write the installed DLC content on the game's volume, or null when none is needed.
    static File dlcContentRoot(Context context) {
        return dlcContentRootFor(gameVolumeAppDir(context), appRoot(context));
    }

    // A separate content root is needed only when the game volume's app dir is not the app root
    // AND the app root's user folder has no installed DLC entries yet.
    static File dlcContentRootFor(File gameVolumeAppDir, File appRoot) {
        // The content root is skipped when the game shares the app root's volume, or when the app
        // root already holds an installed DLC, so an existing install is not duplicated.
        if (!gameVolumeAppDir.equals(appRoot)
                && !hasEntries(installedDlcDir(new File(appRoot, "user")))) {
            return new File(gameVolumeAppDir, "dlc_content");
        }
        return null;
    }

    // True when a DLC package is present, or when the DLC install has finished in the content
    // root (or in the app root's user folder when no separate content root is used).
    static boolean hasDlc(Context context) {
        // A package waiting to be installed counts as DLC even before any install has run.
        if (dlcPackage(context) != null) {
            return true;
        }
        File contentRoot = dlcContentRoot(context);
        return hasFinishedDlcInstall(contentRoot != null ? contentRoot : new File(appRoot(context), "user"));
    }

    static boolean hasFinishedDlcInstall(File userRoot) {
        // Requires the install folder itself to be non-empty plus at least one .header file
        // under Headers/00000002.
        String[] entries = new File(userRoot, "0000000000000000/465307E4/Headers/00000002").list();
        // list() returns null when the Headers folder is missing or is not a directory.
        if (entries == null || !hasEntries(installedDlcDir(userRoot))) {
            return false;
        }
        for (String name : entries) {
            if (name.endsWith(".header")) return true;
        }
        return false;
    }

    // A disc root is recognised by a default.xex file directly inside it, in any capitalisation.
    static boolean hasDefaultXex(File dir) {
        File[] children = dir.listFiles();
        // listFiles returns null when dir is missing, is not a directory or cannot be read, so all
        // of these count as no game.
        if (children == null) return false;
        for (File child : children) {
            if (child.isFile() && child.getName().equalsIgnoreCase("default.xex")) return true;
        }
        return false;
    }

    // True when the game is present (the selected game dir has default.xex).
    static boolean hasGame(Context context) {
        return hasDefaultXex(gameDir(context));
    }

    // ---------------------------------------------------------------- custom (SAF) root

    // The user-chosen game root (a directory whose contents ARE the disc — it holds
    // default.xex directly), or null if none is set.
    static File customRoot(Context context) {
        String path = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(CUSTOM_ROOT, null);
        // An empty stored string is treated the same as unset.
        return (path == null || path.isEmpty()) ? null : new File(path);
    }

    // Persist (or clear, with null) the user-chosen game root.
    static void setCustomRoot(Context context, File root) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(CUSTOM_ROOT, root != null ? root.getAbsolutePath() : null)
                .apply();
    }

    // Returns the picked folder if it directly holds default.xex, else null.
    static File normalizeGameRoot(File picked) {
        if (picked == null) return null;
        // Only the picked folder itself is checked, so a parent of the disc folder is rejected.
        if (hasDefaultXex(picked)) return picked;
        return null;
    }

    // Maps a tree document id ("<volume>:<path>") to a File: "primary" resolves against
    // storageRoot, other volumes against /storage/<volume>; an absolute path is taken as is.
    static File pathForTreeDocumentId(String docId, File storageRoot) {
        if (docId == null) return null;
        int colon = docId.indexOf(':');
        // A colon at index 0 or no colon at all means no volume name, so the id is rejected. Only
        // the first colon splits, so later colons stay in the path.
        if (colon <= 0) return null;
        String volume = docId.substring(0, colon);
        String relative = docId.substring(colon + 1);
        if (relative.startsWith("/")) return new File(relative);
        File volumeRoot = volume.equalsIgnoreCase("primary")
                ? storageRoot : new File("/storage", volume);
        // "primary:" maps to storageRoot itself, and "primary:Games/x" maps to
        // storageRoot/Games/x.
        return relative.isEmpty() ? volumeRoot : new File(volumeRoot, relative);
    }

}
