/*
 * Lets the user file a problem report: a dialog explains the report, and on continue the
 * exportable log captures and device text are zipped into Downloads on a worker thread. Back on
 * the UI thread, a browser is opened to an issue form prefilled with the app version, device, GPU,
 * driver and stored settings. Below Android 10 the export is handed to the activity's own log
 * export instead. The saved file name flows from saveAndOpen through openIssue into issueUri,
 * which writes it into the form's logs field.
 */
package com.zenteto.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class ProblemReport {
    static final String REPOSITORY =
            "https://code.example/maker/recomp";
    static final String TEMPLATE = "report.yml";
    /**
     * Cap on the settings text, counting its "GPU profile:" first line; a longer list ends in
     * "\n...".
     */
    private static final int SETTINGS_MAX_CHARS = 1500;

    private ProblemReport() {
    }

    static void show(RuntimeActivity activity) {
        SharedPreferences prefs = RuntimeActivity.renderPrefs(activity);
        // The same flag decides both the extra message text and the neutral button below.
        boolean debugOn = prefs.getBoolean("debug_log", false);
        String message = activity.getString(R.string.report_message);
        if (!debugOn) {
            message = message + "\n\n" + activity.getString(R.string.report_debug_off);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.report_title)
                .setMessage(message)
                .setPositiveButton(R.string.report_continue,
                        (dialogInterface, which) -> saveAndOpen(activity))
                .setNegativeButton(R.string.touch_cancel, null);
        if (!debugOn) {
            // Offered only while debug logging is off.
            dialog.setNeutralButton(R.string.report_debug_on,
                    (dialogInterface, which) -> {
                        // Pressing this closes the dialog without exporting anything, so a report
                        // needs another pass through show.
                        prefs.edit().putBoolean("debug_log", true).apply();
                        Toast.makeText(activity, R.string.report_debug_enabled,
                                Toast.LENGTH_LONG).show();
                    });
        }
        dialog.show();
    }

    static void saveAndOpen(RuntimeActivity activity) {
        // The MediaStore Downloads collection only exists from Android 10 (Q), so older systems
        // use the activity's export path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            activity.startLogExport(true);
            return;
        }
        // The capture list, device text and file name are gathered on the calling thread before
        // the worker starts.
        List<File> captures = PlayerLogs.exportable(PlayerLogs.directory(activity));
        String device = activity.logDeviceText();
        String name = PlayerLogs.exportName(new Date());

        // Toasts and startActivity run on the UI thread, so each result is posted back through
        // runOnUiThread.
        new Thread(() -> {
            ContentResolver resolver = activity.getContentResolver();
            Uri uri = null;
            boolean complete;
            String savedName;
            try {
                // The archive stays pending in Downloads until it is fully written.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, name);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/zip");
                values.put(MediaStore.Downloads.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS);
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Download could not be opened");
                }
                try (OutputStream output = resolver.openOutputStream(uri, "w")) {
                    if (output == null) {
                        throw new IOException("the file could not be opened");
                    }
                    // A false result still keeps the archive, but the saved message gains the
                    // capture-left-out note.
                    complete = PlayerLogs.exportZip(captures, device, output,
                            PlayerLogs.GITHUB_ATTACHMENT_BUDGET);
                }
                // Clearing the values first makes the update touch only IS_PENDING; setting it to
                // 0 publishes the finished file.
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                // The name is read back because the provider may store the file under a different
                // name than the one requested.
                savedName = displayName(resolver, uri, name);
            } catch (IOException | RuntimeException error) {
                // A half-written entry is removed; a failing delete is ignored so the error toast
                // is still shown.
                if (uri != null) {
                    try {
                        resolver.delete(uri, null, null);
                    } catch (RuntimeException ignored) {
                    }
                }
                // getMessage can be null; String.valueOf then puts the text "null" into the
                // message.
                String failed = activity.getString(R.string.logs_save_failed,
                        String.valueOf(error.getMessage()));
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, failed, Toast.LENGTH_LONG).show());
                return;
            }
            String done = activity.getString(R.string.report_saved, savedName)
                    + (complete ? "" : " " + activity.getString(R.string.report_capture_left_out));
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, done, Toast.LENGTH_LONG).show();
                openIssue(activity, savedName);
            });
        }, "DS2 problem report").start();
    }

    /**
     * Returns the first row's DISPLAY_NAME, or the fallback when the query throws, the cursor is
     * null or empty, or the value is null.
     */
    private static String displayName(ContentResolver resolver, Uri uri,
                                      String fallback) {
        try (Cursor cursor = resolver.query(uri,
                new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        return fallback;
    }

    static void openIssue(Activity activity, String bundle) {
        Uri issue = issueUri(activity, bundle);
        // The logged length shows how long the prefilled form address became.
        Log.i("zenteto", "problem report: opening the issue form ("
                + issue.toString().length() + " characters): " + issue);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, issue)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException noBrowser) {
            Toast.makeText(activity, activity.getString(R.string.report_no_browser,
                            REPOSITORY + "/issues", bundle),
                    Toast.LENGTH_LONG).show();
        }
    }

    static Uri issueUri(Activity activity, String bundle) {
        String version = "?";
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // If the package lookup fails, the version stays "?".
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Builds under another package name report it next to the version.
        if (!"com.zenteto.android".equals(activity.getPackageName())) {
            version += " (" + activity.getPackageName() + ")";
        }
        DeviceProfile.Profile profile = DeviceProfile.current();
        String model = GpuDriverStore.gpuModel();
        GpuDriverStore.Installed custom = GpuDriverStore.selectedDriver(activity);
        // The manufacturer is left out when the model name already starts with it.
        String handset = Build.MODEL.toLowerCase(Locale.ROOT)
                .startsWith(Build.MANUFACTURER.toLowerCase(Locale.ROOT))
                ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
        // The chip model and Android release are appended, for example "Acme X1, <soc>, Android
        // 14".
        handset += ", " + DeviceProfile.socModel()
                + ", Android " + Build.VERSION.RELEASE;
        // A detected GPU model is preferred over the profile's GPU; the driver part is the
        // selected custom driver's name, or "System GPU driver" when none is selected.
        String graphics = (model != null ? model : profile.gpu)
                + ", " + (custom != null ? custom.metadata.name : "System GPU driver");
        StringBuilder settings = new StringBuilder("GPU profile: ").append(profile);
        // Every stored setting, sorted by key, cut off at SETTINGS_MAX_CHARS.
        for (Map.Entry<String, ?> entry :
                new TreeMap<>(RuntimeActivity.renderPrefs(activity).getAll()).entrySet()) {
            // Skipped because the profile already opens the settings text.
            if ("gpu_profile".equals(entry.getKey())) {
                continue;
            }
            String line = "\n" + entry.getKey() + "=" + entry.getValue();
            // The check runs before appending, so the first line that would pass the cap is
            // replaced by "\n..." and the loop stops; example: 1490 chars plus a 20-char line is
            // 1510 > 1500, giving 1494 chars.
            if (settings.length() + line.length() > SETTINGS_MAX_CHARS) {
                settings.append("\n...");
                break;
            }
            settings.append(line);
        }
        // appendQueryParameter encodes each value; the logs field carries the attach note naming
        // the saved file, followed by two newlines.
        return Uri.parse(REPOSITORY + "/issues/new").buildUpon()
                .appendQueryParameter("template", TEMPLATE)
                .appendQueryParameter("version", version)
                .appendQueryParameter("device", handset)
                .appendQueryParameter("gpu", graphics)
                .appendQueryParameter("settings", settings.toString())
                .appendQueryParameter("logs", activity.getString(R.string.report_attach,
                        bundle) + "\n\n")
                .build();
    }
}
