/*
 * Seeds the shader cache under dataRoot/shaders/shareable from files bundled in the APK assets.
 * install reads the asset stamp and skips all work when it matches the stamp recorded on disk.
 * Otherwise it takes the seed's byte size from the stamp, copies the files only if the cached XSH
 * is smaller, and records the stamp last. Each copy goes through a ".seed" temporary file that is
 * renamed over its target.
 */
package com.zenteto.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class ShaderSeed {
    private static final String TAG = "LRShaderSeed";
    private static final String DIR = "shader_seed";

    /**
     * This file's length measures the existing cache against the seed size; in FILES it comes
     * last.
     */
    private static final String XSH = "465307E4.xsh";
    private static final String[] FILES = {
            "465307E4.psmeta",
            "465307E4.fbo.vk.xpso",
            XSH,
    };

    private ShaderSeed() {
    }

    /**
     * Opening the asset and closing it at once is the existence test; any IOException counts as
     * missing.
     */
    private static boolean hasAsset(AssetManager assets, String path) {
        try (InputStream ignored = assets.open(path)) {
            return true;
        } catch (IOException missing) {
            return false;
        }
    }

    // Copies the shader cache seed bundled in the APK when its stamp changed and
    // the existing cache is smaller than the seed; returns whether files were copied.
    static boolean install(Context context, File dataRoot) {
        AssetManager assets = context.getAssets();
        String stamp;
        // With no stamp asset the APK carries no seed, and nothing on disk is touched.
        try (InputStream in = assets.open(DIR + "/stamp.txt")) {
            stamp = new String(readAll(in), StandardCharsets.US_ASCII).trim();
        } catch (IOException noSeed) {
            return false;
        }
        File shareable = new File(dataRoot, "shaders/shareable");
        File installed = new File(shareable, "shader_seed.stamp");
        try {
            // A matching stamp returns at once, even if the cache has since changed.
            if (installed.isFile()
                    && stamp.equals(new String(Files.readAllBytes(installed.toPath()),
                    StandardCharsets.US_ASCII).trim())) {
                return false;
            }
            long seedBytes = 0;
            // The stamp splits on single spaces and its second field is the seed size: "s 5000"
            // gives 5000. A one-field stamp gives 0, so nothing is copied but the stamp is still
            // recorded. A non-numeric field throws and is caught below, so the stamp is not
            // recorded.
            String[] fields = stamp.split(" ");
            if (fields.length > 1) {
                seedBytes = Long.parseLong(fields[1]);
            }
            File cachedXsh = new File(shareable, XSH);
            if (!shareable.isDirectory() && !shareable.mkdirs()) {
                throw new IOException("Cannot create " + shareable);
            }
            // Only a cache smaller than the seed is replaced.
            boolean copied = false;
            // length() is 0 for a missing file, so any positive seed size fills an empty cache.
            long existing = cachedXsh.length();
            if (existing < seedBytes) {
                long start = System.nanoTime();
                for (String name : FILES) {
                    // The psmeta file is optional in the APK.
                    if (name.endsWith(".psmeta")
                            && !hasAsset(assets, DIR + "/" + name)) {
                        continue;
                    }
                    // A failed copy throws out of the loop; files already copied stay, and the
                    // stamp is not written.
                    copy(assets, DIR + "/" + name, new File(shareable, name));
                }
                Log.i(TAG, "shader cache seeded from the APK (" + seedBytes
                        + " bytes of shaders, had " + existing + ") in "
                        + (System.nanoTime() - start) / 1000000 + " ms");
                copied = true;
            } else {
                Log.i(TAG, "shader cache kept: " + existing
                        + " bytes of shaders, seed " + seedBytes);
            }
            // Written last: a failed copy must be retried next boot.
            try (OutputStream record = new FileOutputStream(installed)) {
                record.write((stamp + "\n").getBytes(StandardCharsets.US_ASCII));
            }
            return copied;
        } catch (IOException | RuntimeException cannotSeed) {
            Log.w(TAG, "shader cache not seeded", cannotSeed);
            return false;
        }
    }

    private static void copy(AssetManager assets, String asset, File target)
            throws IOException {
        // The target is only replaced by the rename once the whole asset has been written; if the
        // rename fails, the partial file is deleted.
        File partial = new File(target.getPath() + ".seed");
        try (InputStream in = assets.open(asset);
             OutputStream out = new FileOutputStream(partial)) {
            // Copies in 1 MiB blocks.
            byte[] block = new byte[1 << 20];
            for (int n; (n = in.read(block)) > 0; ) {
                out.write(block, 0, n);
            }
        }
        if (!partial.renameTo(target)) {
            partial.delete();
            throw new IOException("Cannot replace " + target);
        }
    }

    /**
     * Reads the stream to its end into memory; only used for the small stamp file.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        for (int n; (n = in.read(block)) > 0; ) {
            bytes.write(block, 0, n);
        }
        return bytes.toByteArray();
    }
}
