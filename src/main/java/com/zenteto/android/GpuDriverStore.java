package com.zenteto.android;
import android.content.Context;
import java.io.File;
final class GpuDriverStore {
    enum Vendor { ADRENO, MALI, OTHER }
    static final class Metadata { String name, libraryName; boolean isPanVk() { return false; } }
    static final class Installed { File directory; Metadata metadata; File library() { return new File(directory, metadata.libraryName); } }
    static Vendor vendor() { return Vendor.OTHER; }
    static String gpuModel() { return null; }
    static Installed selectedDriver(Context c) { return null; }
    static Installed read(File d) { return null; }
    static File root(Context c) { return new File(c.getFilesDir(), "gpu_drivers"); }
    static String loadMode(Context c, Installed i) { return ""; }
    static boolean isTurnip(Installed i) { return false; }
    static boolean needsTurnipSysmem(String m, Metadata d) { return false; }
    static boolean needsAdreno650SyncDraw(String m, Metadata d) { return false; }
    static void markBootPending(Context c) {}
    static void clearBootPending(Context c) {}
}
