/*
 * Lets the user locate, choose or import the game files and the DLC package, and then start or
 * restart the game. Each resume rebuilds the page through render. render shows either the progress
 * of a running IsoImport job, which updateImport polls every 250 ms on the main handler, or the
 * status of both discs, the app and custom folders, and the import and start buttons. Picking an
 * ISO runs readIso, then checkDisc, then checkTarget or checkDlcTarget; every refusal or cancel
 * closes the opened disc, while a confirmed import hands it to IsoImport.start and
 * IsoImportService. Choosing a custom folder may first pass through the storage permission, which
 * afterPermission remembers until onResume finds it granted.
 */
package com.zenteto.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.lorvolin.port135960.Entry;

/**
 * When EXTRA_FROM_GAME opens this page, the disc import is hidden, and the primary button returns
 * to or restarts the game instead of starting it.
 */
public final class GameFolderActivity extends Activity {
    /**
     * Request codes keep the three results apart: 1 for the folder tree, 2 for the runtime storage
     * permission and 3 for an ISO pick, and onActivityResult and onRequestPermissionsResult branch
     * on them.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 2;
    private static final int REQUEST_PICK_ISO = 3;
    /** Set when the game opens this screen; a changed game folder then needs a restart. */
    static final String EXTRA_FROM_GAME = "from_game";
    /** SHA-256 that disc 1's default.xex must have; empty accepts any. */
    private static final String REQUIRED_XEX_SHA256 = "";
    /**
     * Vertical container that render empties and refills on every refresh; the ScrollView around
     * it is the content view.
     */
    private LinearLayout page;
    private boolean fromGame;
    /**
     * Custom root as it stood when the screen was created; primaryButton compares it with the
     * current one to tell whether the folder changed, and null means the app folder was in use.
     */
    private File originalCustom;
    /**
     * Modal shown while the background thread opens the ISO, set back to null once the thread
     * reports.
     */
    private AlertDialog readingDialog;
    /**
     * Last import confirmation; onDestroy cancels it so that its cancel listener closes the disc
     * it holds.
     */
    private AlertDialog confirmDialog;

    /**
     * Action to resume after the user returns from granting storage access; PICK reopens the
     * folder picker.
     */
    private enum Pending { NONE, PICK }

    private Pending afterPermission = Pending.NONE;

    /**
     * One-button dialog whose OK only dismisses it, used for the refusals and result reports.
     */
    private void message(String title, String body) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The crash handler is installed before super.onCreate, so it is in place for everything
        // that follows.
        PlayerLogs.installCrashHandler(this);
        super.onCreate(savedInstanceState);
        Entry.show(this);
        fromGame = getIntent().getBooleanExtra(EXTRA_FROM_GAME, false);
        originalCustom = GameStorage.customRoot(this);

        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.rgb(18, 24, 30));
        // Twenty density-independent pixels of padding, for example 55 px at a density of 2.75.
        int pad = dp(20);
        page.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(18, 24, 30));
        scroll.setFillViewport(true);
        scroll.addView(page, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroll view takes the system window insets as padding so the page is not drawn under
        // the system bars, and it returns the insets unchanged.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Storage permission comes back from system settings, not from a callback's
        // result code on every OS version.
        if (afterPermission != Pending.NONE && canReadSharedStorage()) {
            // afterPermission is cleared before pickFolder runs, so the resume after the picker
            // closes does not open it again.
            Pending next = afterPermission;
            afterPermission = Pending.NONE;
            if (next == Pending.PICK) {
                pickFolder();
            }
        }
        // When a job is running, render also restarts the progress polling that onPause stopped.
        render();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the 250 ms polling while the screen is not visible; onResume restarts it through
        // render.
        handler.removeCallbacks(tick);
    }

    @Override
    protected void onDestroy() {
        // The reading dialog is only dismissed; the ISO thread later sees isDestroyed and closes
        // the disc itself.
        if (readingDialog != null) {
            readingDialog.dismiss();
        }
        // A confirmation still open is cancelled, which closes its disc.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            // cancel rather than dismiss is needed here, because only cancel fires the listener
            // that closes the disc.
            confirmDialog.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a job is running, back is swallowed so the progress screen can't be left with the
        // back key; a finished or absent job lets it through.
        IsoImport job = IsoImport.current();
        if (job != null && !job.finished()) {
            android.widget.Toast.makeText(this, "Cancel the import first",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to the nearest one.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Main-looper handler that runs tick; updateImport removes any pending tick before posting, so
     * it queues at most one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::updateImport;

    /**
     * Builds a white label with 4 dp vertical padding; sizeSp is in scaled pixels, the TextView
     * default unit.
     */
    private TextView text(String value, float sizeSp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(value);
        t.setTextSize(sizeSp);
        t.setTextColor(Color.WHITE);
        if (bold) {
            t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        }
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    private TextView dim(String value) {
        TextView t = text(value, 13, false);
        t.setTextColor(Color.argb(255, 190, 200, 210));
        return t;
    }

    private Button button(String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Rebuilds the whole page from current state; when renderImport reports a running job, only
     * the progress view is shown and the folder settings are skipped.
     */
    private void render() {
        page.removeAllViews();
        page.addView(text("Game folder", 24, true));
        if (renderImport()) {
            return;
        }

        File directory = GameStorage.gameDir(this);
        // Disc 1 counts as found when GameStorage finds default.xex in the game directory, and
        // this flag later enables the primary button.
        boolean complete = GameStorage.hasDefaultXex(directory);
        TextView status;
        if (complete) {
            status = text("Disc 1 (game) found: " + directory, 15, true);
            status.setTextColor(Color.rgb(140, 220, 140));
        } else {
            status = text("Disc 1 (game) missing. Import disc 1 below, or put the extracted "
                    + "game (Default.xex and the disc files directly inside the folder) "
                    + "in one of the places below.", 15, true);
            status.setTextColor(Color.rgb(255, 196, 80));
        }
        page.addView(status);

        boolean dlcComplete = GameStorage.hasDlc(this);
        File dlcDirectory = GameStorage.dlcDir(this);
        // dlcPackage may be null even when the DLC is complete, in which case the status reads
        // installed.
        File dlcPackage = GameStorage.dlcPackage(this);
        TextView dlcStatus;
        if (dlcComplete) {
            dlcStatus = text("Disc 2 (DLC) found: "
                    + (dlcPackage != null ? dlcPackage : "installed"), 15, true);
            dlcStatus.setTextColor(Color.rgb(140, 220, 140));
        } else {
            dlcStatus = text("Disc 2 (DLC) missing. The game does not start without disc "
                    + "2's DLC package (Compatibility Pack 4). Import disc 2 below, or copy "
                    + "the one file in disc 2's content/0000000000000000/FFED2000/"
                    + "FFFFFFFF/ into " + dlcDirectory + ".", 15, true);
            dlcStatus.setTextColor(Color.rgb(255, 196, 80));
        }
        page.addView(dlcStatus);

        if (!fromGame) {
            page.addView(text("Import from the discs", 18, true));
            page.addView(dim("Pick your Xbox 360 disc images (.iso), one at a time. Disc 1: "
                    + "the app extracts the game (about 5.5 GB) into the custom folder if one "
                    + "is set, else into the app folder. Disc 2: it copies the DLC package "
                    + "(1.2 GB) into " + dlcDirectory + "; the game's first start installs "
                    + "it (another 1.2 GB) on the same storage as the game. The ISOs can be "
                    + "deleted afterwards."));
            LinearLayout importButtons = new LinearLayout(this);
            importButtons.setOrientation(LinearLayout.HORIZONTAL);
            importButtons.setPadding(0, dp(8), 0, dp(8));
            // Both buttons open the same picker, because checkDisc reads from the image itself
            // whether a disc is the game or the DLC, not from the button pressed.
            importButtons.addView(button("Import disc 1…", view -> pickIso()));
            importButtons.addView(button("Import disc 2…", view -> pickIso()));
            page.addView(importButtons);
        }

        page.addView(text("App folder", 18, true));
        StringBuilder paths = new StringBuilder();
        // Lists a game subfolder under each volume GameStorage reports, one per line; trim drops
        // the last newline.
        for (File dir : GameStorage.volumes(this)) {
            paths.append(new File(dir, "game").getAbsolutePath()).append('\n');
        }
        page.addView(dim(paths.toString().trim()));
        page.addView(dim("No permission needed. Copy the game here from a PC over USB; "
                + "file managers on the device usually cannot write into Android/data. "
                + "Uninstalling the app deletes this folder."));

        page.addView(text("Custom folder", 18, true));
        File custom = GameStorage.customRoot(this);
        if (custom == null) {
            page.addView(dim("Not set."));
        } else {
            page.addView(dim(custom.getAbsolutePath()));
            // A missing permission is reported in place of a missing default.xex, as the folder
            // can't be read without it.
            if (!canReadSharedStorage()) {
                TextView warning = dim("All files access is off, so the game cannot read this folder.");
                warning.setTextColor(Color.rgb(255, 196, 80));
                page.addView(warning);
            } else if (!GameStorage.hasDefaultXex(custom)) {
                TextView warning = dim("default.xex is missing in this folder.");
                warning.setTextColor(Color.rgb(255, 196, 80));
                page.addView(warning);
            }
        }
        page.addView(dim("Any folder on the internal storage or an SD card, for example "
                + "one filled with a file manager. Pick the folder that holds default.xex. "
                + "Needs the \"All files access\" permission."));
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(0, dp(8), 0, dp(8));
        buttons.addView(button("Choose folder…", view -> chooseFolder()));
        if (custom != null) {
            // Clears the custom root so the app folder is used again, then rebuilds the page,
            // which also drops this button.
            buttons.addView(button("Use app folder", view -> {
                GameStorage.setCustomRoot(this, null);
                render();
            }));
        }
        page.addView(buttons);

        page.addView(primaryButton(complete));
    }

    /**
     * Picks the bottom button from whether the game opened this screen and whether the custom root
     * differs from originalCustom: launched normally it starts the game, warning first when the
     * DLC is missing; from the game it either just finishes or, after a change, restarts.
     */
    private Button primaryButton(boolean gameComplete) {
        boolean changed = !Objects.equals(originalCustom, GameStorage.customRoot(this));
        if (!fromGame) {
            Button start = button("Start game", view -> {
                if (!GameStorage.hasDlc(this)) {
                    new AlertDialog.Builder(this)
                            .setTitle("Disc 2 is missing")
                            .setMessage("The game does not start without disc 2's DLC package "
                                    + "(Compatibility Pack 4). Import disc 2 first.")
                            .setPositiveButton("Import disc 2…", (d, w) -> pickIso())
                            .setNeutralButton("Start anyway", (d, w) -> startGame())
                            .setNegativeButton("Cancel", null)
                            .show();
                    return;
                }
                startGame();
            });
            // Starting needs disc 1, while a missing disc 2 only brings up the warning, which
            // still allows starting.
            start.setEnabled(gameComplete);
            return start;
        }
        if (!changed) {
            return button("Back to game", view -> finish());
        }
        Button apply = button("Apply and restart", view ->
                new AlertDialog.Builder(this)
                        .setTitle("Restart the game?")
                        .setMessage("The game folder is chosen when the game starts, so the "
                                + "game restarts now. Progress since the last save is lost.")
                        .setPositiveButton("Restart", (d, w) -> {
                            // The game is launched in a new, cleared task and then the process
                            // exits, so the game starts fresh and picks its folder again.
                            Intent intent = new Intent(this, RuntimeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            Runtime.getRuntime().exit(0);
                        })
                        .setNegativeButton("Cancel", null)
                        .show());
        // Restarting is also refused while disc 1 is missing from the folder now selected.
        apply.setEnabled(gameComplete);
        return apply;
    }

    private void startGame() {
        // finish removes this screen, so going back from the game does not return to it.
        startActivity(new Intent(this, RuntimeActivity.class));
        finish();
    }

    private boolean canReadSharedStorage() {
        // From API level R on, only the all-files-access grant lets plain file paths outside app
        // storage be read; older versions use the READ_EXTERNAL_STORAGE runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void chooseFolder() {
        if (canReadSharedStorage()) {
            pickFolder();
            return;
        }
        askForStorage(Pending.PICK);
    }

    private void askForStorage(Pending next) {
        new AlertDialog.Builder(this)
                .setTitle("Allow file access")
                .setMessage("The game reads its files directly, so folders outside the app "
                        + "folder need the \"All files access\" permission. Android opens "
                        + "the setting now; turn it on for Dark Souls II and come back.")
                .setPositiveButton("Open setting", (d, w) -> requestStorage(next))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void requestStorage(Pending next) {
        // Stored first, because the grant is noticed in onResume rather than delivered as a
        // result.
        afterPermission = next;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The page for this app is tried first; if no activity handles it, startActivity
            // throws and the general all-files-access list opens instead.
            try {
                startActivity(new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException ignored) {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
            return;
        }
        // Below API level R the runtime dialog asks for read and write, and its outcome arrives in
        // onRequestPermissionsResult.
        requestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, REQUEST_STORAGE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal drops the pending action; a grant leaves it set for onResume to carry out.
        if (requestCode == REQUEST_STORAGE_PERMISSION && !canReadSharedStorage()) {
            afterPermission = Pending.NONE;
        }
    }

    private static final int REQUEST_PICK_FOLDER = 1;

    /**
     * Opens the system tree picker; if no activity can handle it, the exception is shown as a
     * toast.
     */
    private void pickFolder() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_PICK_FOLDER);
        } catch (RuntimeException e) {
            android.widget.Toast.makeText(this, "No folder picker available",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ISO picks are handled first and go straight to readIso; a cancelled pick brings no data
        // and is ignored.
        if (requestCode == REQUEST_PICK_ISO) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                readIso(data.getData());
            }
            return;
        }
        if (requestCode != REQUEST_PICK_FOLDER || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        // A URI that is not a tree makes getTreeDocumentId throw, which leaves documentId null and
        // passes that null on to GameStorage.
        String documentId = null;
        try {
            documentId = android.provider.DocumentsContract.getTreeDocumentId(data.getData());
        } catch (RuntimeException ignored) {
        }
        // The tree document ID is mapped back to a plain File path, with the primary external
        // storage directory as base, because the game reads files by path.
        File picked = GameStorage.pathForTreeDocumentId(
                documentId, Environment.getExternalStorageDirectory());
        // root is null when no game is recognised, and picked is null when the tree could not be
        // mapped to a path, which selects the message shown.
        File root = GameStorage.normalizeGameRoot(picked);
        if (root == null) {
            new AlertDialog.Builder(this)
                    .setTitle("No game in this folder")
                    .setMessage(picked == null
                            ? "Pick a folder on the internal storage or an SD card."
                            : "Expected default.xex in " + picked.getAbsolutePath()
                                    + ". Pick the folder that holds default.xex and "
                                    + "the disc files.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        GameStorage.setCustomRoot(this, root);
        render();
    }

    private void pickIso() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            startActivityForResult(intent, REQUEST_PICK_ISO);
        } catch (RuntimeException e) {
            android.widget.Toast.makeText(this, "No file picker available",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Open the ISO on a background thread and check the disc before anything is copied.
     */
    private void readIso(Uri uri) {
        // Not cancelable, so the user waits for the check; the dialog is dismissed on the UI
        // thread when the thread finishes.
        readingDialog = new AlertDialog.Builder(this)
                .setTitle("Reading disc image…")
                .setMessage("Checking the files on the disc.")
                .setCancelable(false)
                .show();
        // Opening and checking the image runs off the main thread, and runOnUiThread hands the
        // result back.
        new Thread(() -> {
            IsoImport.Disc disc = null;
            String error = null;
            try {
                disc = IsoImport.open(getApplicationContext(), uri);
            } catch (Exception e) {
                // An exception without a message falls back to toString, so the dialog still shows
                // a reason.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copied into final locals so the UI lambda can capture them.
            IsoImport.Disc opened = disc;
            String problem = error;
            runOnUiThread(() -> {
                if (readingDialog != null) {
                    readingDialog.dismiss();
                }
                readingDialog = null;
                // If the activity was destroyed meanwhile, no dialog can be shown, so a disc that
                // opened is closed here rather than kept open.
                if (isDestroyed()) {
                    if (opened != null) {
                        opened.close();
                    }
                    return;
                }
                if (opened == null) {
                    message("Cannot import this file", problem);
                    return;
                }
                checkDisc(opened);
            });
        }, "ISO check").start();
    }

    /** Hand the disc to the DLC or game import, or close it and tell why it is refused. */
    private void checkDisc(IsoImport.Disc opened) {
        // A DLC disc skips the title and hash checks.
        if (opened.kind == IsoImport.Kind.DLC) {
            checkDlcTarget(opened);
            return;
        }
        // A game disc is refused when its title ID differs, or when its default.xex hash does not
        // match; the hash is compared only for a non-empty REQUIRED_XEX_SHA256.
        if (opened.titleId != IsoImport.TITLE_ID
                || (!REQUIRED_XEX_SHA256.isEmpty()
                        && !REQUIRED_XEX_SHA256.equals(opened.xexSha256))) {
            // The disc is closed before reporting, since nothing will use it.
            opened.close();
            // A negative title ID is shown as unknown, any other as eight upper-case hex digits
            // padded with zeros.
            if (opened.titleId != IsoImport.TITLE_ID) {
                message("Not Dark Souls II",
                        "This disc's title ID is "
                                + (opened.titleId >= 0
                                        ? String.format("%08X", opened.titleId)
                                        : "unknown")
                                + " and it carries no Dark Souls II DLC package; "
                                + "Dark Souls II: Scholar of the First Sin is "
                                + "465307E4 (disc 1) and its disc 2 carries "
                                + "Compatibility Pack 4. Nothing was imported.");
            } else {
                message("Different release of the game",
                        "This app's game code was compiled from the USA disc's default.xex, "
                                + "and this disc's default.xex is a different version (sha256 "
                                + (opened.xexSha256.isEmpty()
                                        ? "unknown"
                                        : opened.xexSha256.substring(0, 16) + "…")
                                + "), so the game would crash. Nothing was imported.\n\n"
                                + "Other releases need their own build from the source code.");
            }
            return;
        }
        checkTarget(opened);
    }

    /** Find a folder with room for disc 1 and ask before extracting into it. */
    private void checkTarget(IsoImport.Disc opened) {
        // Required space is the disc's total size plus IsoImport.SPACE_MARGIN.
        long need = opened.totalBytes + IsoImport.SPACE_MARGIN;
        File custom = GameStorage.customRoot(this);
        List<File> targets = new ArrayList<>();
        // A set custom folder is the only candidate while it is readable; otherwise each volume's
        // game subfolder is tried in order.
        if (custom != null && canReadSharedStorage()) {
            targets.add(custom);
        } else {
            for (File dir : GameStorage.volumes(this)) {
                targets.add(new File(dir, "game"));
            }
        }
        StringBuilder space = new StringBuilder();
        File chosen = null;
        for (File target : targets) {
            // The target may not exist yet, so free space is measured on its nearest existing
            // ancestor, and it counts as 0 when no ancestor exists.
            File nearest = target;
            while (nearest != null && !nearest.exists()) {
                nearest = nearest.getParentFile();
            }
            long free = nearest != null ? nearest.getUsableSpace() : 0;
            space.append(target.getAbsolutePath()).append(": ")
                    .append(IsoImport.gigabytes(free)).append(" free\n");
            // The first target with enough room wins, but every target is still listed so the
            // shortage message can show them all.
            if (chosen == null && free >= need) {
                chosen = target;
            }
        }
        if (chosen == null) {
            opened.close();
            message("Not enough space",
                    "The game needs " + IsoImport.gigabytes(need) + ".\n\n"
                            + space.toString().trim()
                            + "\n\nFree some space or pick a custom folder "
                            + "on a larger storage."
            );
            return;
        }

        // Warn when the folder already holds anything besides the README.
        boolean hasContent = false;
        File destination = chosen;
        // list returns null for a folder that does not exist or can't be read, and that counts as
        // empty.
        String[] existing = destination.list();
        if (existing != null) {
            for (String name : existing) {
                // A folder holding only README.txt counts as empty, while any other entry brings
                // up the replace warning.
                if (!name.equals("README.txt")) {
                    hasContent = true;
                }
            }
        }
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle("Import disc 1 (the game)?")
                .setMessage(opened.fileCount + " files, "
                        + IsoImport.gigabytes(opened.totalBytes)
                        + ", into\n" + destination.getAbsolutePath()
                        + (hasContent
                                ? "\n\nFiles with the same names already in this folder are replaced."
                                : "")
                        + "\n\nThis takes a few minutes; keep the device charged. "
                        + "You can leave the app: a notification shows the progress.")
                .setPositiveButton("Import", (d, w) -> {
                    // Starts the job and then IsoImportService, and render switches to the
                    // progress view once IsoImport.current returns the job.
                    IsoImport.start(opened, destination);
                    IsoImportService.start(this);
                    render();
                })
                .setNegativeButton("Cancel", (d, w) -> opened.close())
                .setOnCancelListener(d -> opened.close())
                .show();
    }

    /**
     * Disc 2 is one package file, not a file system to extract. It is copied into the
     * DLC folder as-is; the game installs it into its own storage on the next start.
     */
    private void checkDlcTarget(IsoImport.Disc opened) {
        File destinationDir = GameStorage.dlcDir(this);
        // Room for the package and for the copy the game installs at its first start.
        long need = opened.totalBytes * 2 + IsoImport.SPACE_MARGIN;
        // Measured the same way as in checkTarget, since the DLC folder may not exist yet.
        File nearest = destinationDir;
        while (nearest != null && !nearest.exists()) {
            nearest = nearest.getParentFile();
        }
        long free = nearest != null ? nearest.getUsableSpace() : 0;
        if (free < need) {
            opened.close();
            message("Not enough space",
                    "Disc 2's DLC package needs " + IsoImport.gigabytes(need)
                            + " (the package, and the game installs it once more at its "
                            + "first start).\n\n" + destinationDir.getAbsolutePath()
                            + ": " + IsoImport.gigabytes(free)
                            + " free.\n\nFree some space first.");
            return;
        }
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle("Import disc 2 (the DLC)?")
                .setMessage(opened.packageName + ", "
                        + IsoImport.gigabytes(opened.totalBytes)
                        + ", into\n" + destinationDir.getAbsolutePath()
                        + "\n\nThe game installs it at its next start. "
                        + "This takes a minute or two; you can leave the app: "
                        + "a notification shows the progress.")
                .setPositiveButton("Import", (d, w) -> {
                    IsoImport.start(opened, destinationDir);
                    IsoImportService.start(this);
                    render();
                })
                .setNegativeButton("Cancel", (d, w) -> opened.close())
                .setOnCancelListener(d -> opened.close())
                .show();
    }

    /**
     * Runs after a successful import launched normally and checks both discs afresh: with both
     * present it offers to start the game, otherwise it offers disc 1 when the game is absent,
     * else disc 2.
     */
    private void importedNext(IsoImport job) {
        boolean gameReady = GameStorage.hasGame(this);
        boolean dlcReady = GameStorage.hasDlc(this);
        String title = job.kind == IsoImport.Kind.DLC ? "Disc 2 imported" : "Disc 1 imported";
        // A message set on a successful job is appended as a note.
        String note = job.message == null ? "" : "\n\nNote: " + job.message;
        if (gameReady && dlcReady) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage("The game is ready. Its first start installs the DLC and "
                            + "prepares the shaders for this device, which takes a few "
                            + "minutes; later starts are quick." + note)
                    .setPositiveButton("Start game", (d, w) -> startGame())
                    .setNegativeButton("Not now", null)
                    .show();
            return;
        }
        String question = gameReady
                ? "Now import disc 2: the game needs its DLC package (Compatibility Pack 4)."
                : "Now import disc 1 (the game).";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(question + note)
                .setPositiveButton(gameReady ? "Import disc 2…" : "Import disc 1…",
                        (d, w) -> pickIso())
                .setNegativeButton("Later", null)
                .show();
    }

    // Import progress views, refreshed by updateImport.
    private ProgressBar importBar;
    private TextView importBytes;
    private TextView importFile;
    private Button importCancel;

    /** Show the progress view instead of the folder settings while a job runs. */
    private boolean renderImport() {
        // Returns true only while a job is still running, after building its progress views; a
        // finished job is reported and false is returned, so render goes on to draw the folder
        // page.
        IsoImport job = IsoImport.current();
        if (job == null) {
            // The keep-screen-on flag is held only while a job runs and is cleared in the other
            // cases.
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return false;
        }
        if (job.finished()) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Cleared before reporting; the local job reference still carries the state and
            // message for the dialogs.
            IsoImport.clearFinished();
            // A success from a normal launch leads to importedNext, from the game to a short
            // notice, a failure to its message, and any other finished state shows nothing.
            if (job.state == IsoImport.State.DONE && !fromGame) {
                importedNext(job);
            } else if (job.state == IsoImport.State.DONE) {
                message("Game imported", job.message == null
                        ? "The game is ready."
                        : "The game is in place, but: " + job.message);
            } else if (job.state == IsoImport.State.FAILED) {
                message("Import failed", job.message + "\n\nNothing was left behind.");
            }
            return false;
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        page.addView(text(job.kind == IsoImport.Kind.DLC
                ? "Importing disc 2 (the DLC package)" : "Importing disc 1 (the game)", 18, true));
        page.addView(dim("Into " + job.target.getAbsolutePath()
                + ". Keep the app open; the screen stays on until it is done."));

        importBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        // The bar runs from 0 to 1000, in thousandths of the bytes done.
        importBar.setMax(1000);
        page.addView(importBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        importBytes = text("", 15, false);
        page.addView(importBytes);
        importFile = dim("");
        page.addView(importFile);
        importCancel = button("Cancel import", view ->
                new AlertDialog.Builder(this)
                        .setTitle("Cancel the import?")
                        .setMessage("The files extracted so far are deleted.")
                        .setPositiveButton("Cancel import", (d, w) -> {
                            // After the cancel, updateImport refreshes at once instead of waiting
                            // for the next tick.
                            job.cancel();
                            updateImport();
                        })
                        .setNegativeButton("Continue", null)
                        .show());
        page.addView(importCancel);
        updateImport();
        return true;
    }

    /**
     * Polls the running job four times a second; a missing or finished job, or a bar no longer on
     * the page after a rebuild, hands over to render, which reports the result or draws fresh
     * progress views.
     */
    private void updateImport() {
        handler.removeCallbacks(tick);
        IsoImport job = IsoImport.current();
        if (job == null || job.finished() || importBar == null
                || importBar.getParent() == null) {
            render();
            return;
        }
        // Math.max avoids a division by zero for an empty job; 2,750,000,000 of 5,500,000,000
        // bytes gives 500 on the bar and 50 %.
        long total = Math.max(1, job.totalBytes);
        importBar.setProgress((int) (job.doneBytes * 1000 / total));
        // While the job is CLEANING, the cancel button is disabled and only the deleting message
        // is shown.
        if (job.state == IsoImport.State.CLEANING) {
            importBytes.setText("Deleting the extracted files…");
            importFile.setText("");
            importCancel.setEnabled(false);
        } else {
            importBytes.setText(IsoImport.gigabytes(job.doneBytes) + " of "
                    + IsoImport.gigabytes(job.totalBytes)
                    + String.format(" (%d%%)", job.doneBytes * 100 / total));
            importFile.setText(job.currentFile);
        }
        // Rescheduled only while the job runs, because the early return above ends the polling.
        handler.postDelayed(tick, 250);
    }

}
