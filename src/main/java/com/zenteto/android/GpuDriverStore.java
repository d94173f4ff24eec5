package com.zenteto.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Custom Vulkan drivers installed from driver package zips (a meta.json and the library it
 * names), the player's choice among them, and what the GPU is.
 * <p>
 * Each driver has its own folder under root(); the choice is that folder's name. No choice, or a
 * choice whose library is gone, means the system driver.
 */
final class GpuDriverStore {
    private GpuDriverStore() {}

    enum Vendor { ADRENO, MALI, OTHER }

    private static final String PREFERENCES = "gpu_driver";
    /** The chosen driver's folder name under root(). */
    private static final String SELECTED = "selected";
    /** Set from a start's onCreate until its boot settles or the game ends. */
    private static final String BOOT_PENDING = "boot_pending";
    /** The name of the driver dropped after a start died while booting; cleared by a new choice. */
    private static final String FELL_BACK = "fell_back";

    private static final String META = "meta.json";
    private static final String ADRENO_MODEL = "/sys/class/kgsl/kgsl-3d0/gpu_model";
    private static final String MALI_GPUINFO = "/sys/class/misc/mali0/device/gpuinfo";

    /** What a driver package's meta.json says; the fields the page shows and the loader needs. */
    static final class Metadata {
        final String name;
        final String description;
        final String author;
        final String packageVersion;
        final String vendor;
        final String driverVersion;
        final String libraryName;

        Metadata(JSONObject json) {
            name = json.optString("name", "");
            description = json.optString("description", "");
            author = json.optString("author", "");
            packageVersion = json.optString("packageVersion", "");
            vendor = json.optString("vendor", "");
            driverVersion = json.optString("driverVersion", "");
            libraryName = json.optString("libraryName", "");
        }

        /** Mesa's driver for Mali GPUs: a package whose name mentions PanVK. */
        boolean isPanVk() {
            return name.toLowerCase(Locale.ROOT).contains("panvk");
        }
    }

    static final class Installed {
        final File directory;
        final Metadata metadata;

        Installed(File directory, Metadata metadata) {
            this.directory = directory;
            this.metadata = metadata;
        }

        File library() {
            return new File(directory, metadata.libraryName);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static File root(Context context) {
        return new File(context.getFilesDir(), "gpu_drivers");
    }

    /** The driver in dir, or null when its meta.json is missing, not JSON or names no library. */
    static Installed read(File dir) {
        try {
            byte[] bytes = Files.readAllBytes(new File(dir, META).toPath());
            Metadata metadata =
                    new Metadata(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
            return metadata.libraryName.isEmpty() ? null : new Installed(dir, metadata);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Every readable driver under root(), by folder name (install time). */
    static List<Installed> installed(Context context) {
        List<Installed> drivers = new ArrayList<>();
        File[] dirs = root(context).listFiles(File::isDirectory);
        if (dirs == null) return drivers;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            Installed driver = read(dir);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }

    /** The chosen driver when its library is a file, else null: the system driver. */
    static Installed selectedDriver(Context context) {
        String folder = prefs(context).getString(SELECTED, null);
        if (folder == null) return null;
        Installed driver = read(new File(root(context), folder));
        return driver != null && driver.library().isFile() ? driver : null;
    }

    /** Chooses driver (null: the system driver); a new choice ends the fallback note. */
    static void select(Context context, Installed driver) {
        SharedPreferences.Editor edit = prefs(context).edit().remove(FELL_BACK);
        if (driver == null) {
            edit.remove(SELECTED);
        } else {
            edit.putString(SELECTED, driver.directory.getName());
        }
        edit.commit();
    }

    /** The driver dropped after a start died while booting, or null; see markBootPending. */
    static String fellBackFrom(Context context) {
        return prefs(context).getString(FELL_BACK, null);
    }

    /**
     * Called as a start begins. A mark still set means the last start died before its boot
     * settled; with a custom driver chosen, that driver is the likely cause, so the choice goes
     * back to the system driver and the page tells the player. commit, not apply: the process
     * may die right after.
     */
    static void markBootPending(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor edit = prefs.edit().putBoolean(BOOT_PENDING, true);
        Installed driver = selectedDriver(context);
        if (prefs.getBoolean(BOOT_PENDING, false) && driver != null) {
            edit.remove(SELECTED).putString(FELL_BACK, driver.metadata.name);
        }
        edit.commit();
    }

    /** Called when the boot settled or the game ends on its own terms. */
    static void clearBootPending(Context context) {
        prefs(context).edit().remove(BOOT_PENDING).commit();
    }

    /**
     * Installs a driver package zip: meta.json at its root and the library it names are
     * extracted into a new folder under root(). Anything else is refused with an IOException
     * whose message tells the player why, and the folder is removed.
     */
    static Installed install(Context context, InputStream zip) throws IOException {
        // Copied first: ZipFile can look meta.json up wherever it is in the zip.
        File copy = File.createTempFile("driver", ".zip", context.getCacheDir());
        File folder = new File(root(context), "driver_" + System.currentTimeMillis());
        boolean installed = false;
        try {
            try (OutputStream out = new FileOutputStream(copy)) {
                copy(zip, out);
            }
            try (ZipFile file = new ZipFile(copy)) {
                ZipEntry meta = file.getEntry(META);
                if (meta == null) throw new IOException("The zip has no meta.json at its top.");
                extract(file, meta, new File(folder, META));
                Installed driver = read(folder);
                if (driver == null) {
                    throw new IOException("Its meta.json is not valid JSON naming a libraryName.");
                }
                File library = driver.library();
                String inside = folder.getCanonicalPath() + File.separator;
                if (!library.getCanonicalPath().startsWith(inside)) {
                    throw new IOException("Its library path leaves the driver folder.");
                }
                ZipEntry entry = file.getEntry(driver.metadata.libraryName);
                if (entry == null || entry.isDirectory()) {
                    throw new IOException("The zip does not hold " + driver.metadata.libraryName
                            + ", the library its meta.json names.");
                }
                extract(file, entry, library);
                installed = true;
                return driver;
            }
        } finally {
            copy.delete();
            if (!installed) IsoImport.deleteRecursively(folder);
        }
    }

    /** Deletes the driver; when it was the choice, the system driver is chosen. */
    static void remove(Context context, Installed driver) {
        if (driver.directory.getName().equals(prefs(context).getString(SELECTED, null))) {
            select(context, null);
        }
        IsoImport.deleteRecursively(driver.directory);
    }

    private static void extract(ZipFile zip, ZipEntry entry, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (InputStream in = zip.getInputStream(entry);
             OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /** The kernel's GPU text (Adreno's gpu_model, else the Mali driver's gpuinfo), or null. */
    static String gpuModel() {
        for (String path : new String[] {ADRENO_MODEL, MALI_GPUINFO}) {
            try {
                String text = new String(Files.readAllBytes(new File(path).toPath()),
                        StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) return text;
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * The vendor the GPU text names (Adreno, or Mali/Immortalis); with no text, the vendor whose
     * kernel device node exists (/dev/kgsl-3d0, /dev/mali0).
     */
    static Vendor vendor() {
        String model = gpuModel();
        if (model == null) {
            return new File("/dev/kgsl-3d0").exists() ? Vendor.ADRENO
                    : new File("/dev/mali0").exists() ? Vendor.MALI : Vendor.OTHER;
        }
        String lower = model.toLowerCase(Locale.ROOT);
        return lower.contains("adreno") ? Vendor.ADRENO
                : lower.contains("mali") || lower.contains("immortalis") ? Vendor.MALI
                : Vendor.OTHER;
    }

    private static boolean turnip(Metadata metadata) {
        return metadata.name.toLowerCase(Locale.ROOT).contains("turnip");
    }

    /** Mesa's driver for Adreno GPUs: a package whose name mentions Turnip. */
    static boolean isTurnip(Installed driver) {
        return turnip(driver.metadata);
    }

    /**
     * Turnip on an Adreno 8xx (800 and up) renders in system memory by default: its tiled
     * (gmem) path on that generation is the newest. The player's own mode still wins.
     */
    static boolean needsTurnipSysmem(String gpuModel, Metadata metadata) {
        return turnip(metadata) && DeviceProfile.adrenoNumber(gpuModel, null) >= 800;
    }

    /** An Adreno 650 with a Turnip package: the runtime then syncs after draws. */
    static boolean needsAdreno650SyncDraw(String gpuModel, Metadata metadata) {
        return turnip(metadata) && DeviceProfile.adrenoNumber(gpuModel, null) == 650;
    }

    /**
     * DS2_VK_CUSTOM_DRIVER_MODE: "adrenotools" on an Adreno GPU (the driver is loaded through
     * adrenotools' hooks in place of Qualcomm's), "direct" elsewhere (the library is opened
     * on its own).
     */
    static String loadMode(Context context, Installed driver) {
        return vendor() == Vendor.ADRENO ? "adrenotools" : "direct";
    }
}
