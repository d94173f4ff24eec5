package com.zenteto.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hardware-tier classification from the GPU model string and SoC code, used
 * to choose a default render height and frame rate. Render heights step down
 * from 720 through 540 and 432 to 360; the frame limiter (`fps`) defaults to
 * 30, with 60 only on the top Adreno tier.
 */
final class DeviceProfile {
    /** SharedPreferences slot for the recorded profile. */
    static final String KEY_PROFILE = "gpu_profile";

    /** A tier: stable id, display GPU, and the defaults it seeds. */
    static final class Profile {
        /**
         * Height and fps are kept as text because they go straight into string preferences.
         */
        final String id;
        final String gpu;
        final String renderHeight;
        final String fps;

        Profile(String id, String gpu, String renderHeight, String fps) {
            this.id = id;
            this.gpu = gpu;
            this.renderHeight = renderHeight;
            this.fps = fps;
        }

        @Override
        public String toString() {
            // Example: "adreno_730_plus (Adreno 830): 720p, 60 fps".
            return id + " (" + gpu + "): " + renderHeight + "p, " + fps + " fps";
        }
    }

    /** SoC code (upper-case token such as "SM8750") -> Adreno generation.
     *  Used when the GPU model string carries no Adreno number. */
    private static final Map<String, Integer> QUALCOMM_ADRENO = new HashMap<>();
    /** MediaTek SoC code -> {gpu name, render height}. */
    private static final Map<String, String[]> MEDIATEK_MALI = new HashMap<>();

    private static final Pattern ADRENO = Pattern.compile("Adreno\\D*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern MALI = Pattern.compile("(?:mali|immortalis)[- ]?g[- ]?(\\d+)", Pattern.CASE_INSENSITIVE);
    /** "10 cores" (group 1), or an MC/MP core-count suffix (group 2). */
    private static final Pattern CORES = Pattern.compile("(\\d+)\\s*cores|\\b(?:MC|MP)(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Only the SG form may carry a trailing letter, as in "SG6275P".
     */
    private static final Pattern CHIP = Pattern.compile("(SM\\d{4}|SG\\d{4}[A-Z]?|MT\\d{4})", Pattern.CASE_INSENSITIVE);

    static {
        Object[][] adrenoChips = {
                {"SM8750", 830}, {"SM8735", 825}, {"SM8650", 750}, {"SM8635", 735}, {"SG6275P", 735},
                {"SM8550", 740}, {"SM8475", 730}, {"SM8450", 730}, {"SM7675", 732},
                {"SM7475", 725}, {"SM7550", 720}, {"SM7435", 710}, {"SM6450", 710},
                {"SM8350", 660}, {"SM8250", 650}, {"SM7450", 644}, {"SM7325", 642}, {"SM7350", 642},
                {"SM8150", 640}, {"SM7250", 620}, {"SM7225", 619}, {"SM6375", 619},
                {"SM7150", 618}, {"SM6225", 610}, {"SM6115", 610},
        };
        for (Object[] row : adrenoChips) {
            QUALCOMM_ADRENO.put((String) row[0], (Integer) row[1]);
        }
        Object[][] mediatekChips = {
                {"MT6991", "Immortalis-G925 MC12", 540},
                {"MT6989", "Immortalis-G720 MC12", 540},
                {"MT6985", "Immortalis-G715 MC11", 540},
                {"MT6983", "Mali-G710 MC10", 540},
                {"MT6899", "Mali-G720 MC7", 432},
                {"MT6897", "Mali-G615 MC6", 432},
                {"MT6896", "Mali-G610 MC6", 432},
                {"MT6895", "Mali-G610 MC6", 432},
                {"MT6893", "Mali-G77 MC9", 432},
                {"MT6891", "Mali-G77 MC9", 432},
        };
        for (Object[] row : mediatekChips) {
            MEDIATEK_MALI.put((String) row[0], new String[] {(String) row[1], String.valueOf(row[2])});
        }
    }

    private DeviceProfile() {
    }

    /** The SoC code embedded in a platform SOC_MODEL string such as
     *  "SM8750-AB" ("SM8750"), or null when none is present. */
    static String chip(String socModel) {
        if (socModel == null) {
            return null;
        }
        Matcher matcher = CHIP.matcher(socModel);
        // Upper-casing lets a lower-case "sm8750" match the upper-case table keys. find() returns
        // the first code in the string.
        return matcher.find() ? matcher.group(1).toUpperCase(Locale.ROOT) : null;
    }

    /** The 3-digit generation an Adreno model string such as "Adreno (TM)
     *  830" reports, else the table value for a recognised SoC code, else 0.
     *  The 100 floor rejects stray digits. */
    static int adrenoNumber(String gpuModel, String socModel) {
        if (gpuModel != null) {
            Matcher matcher = ADRENO.matcher(gpuModel);
            if (matcher.find()) {
                try {
                    int value = Integer.parseInt(matcher.group(1));
                    if (value >= 100 && value < 1000) {
                        return value;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        String chip = chip(socModel);
        // The SoC table is consulted only when the model string has no number in 100..999.
        Integer fromTable = chip == null ? null : QUALCOMM_ADRENO.get(chip);
        return fromTable == null ? 0 : fromTable;
    }

    /** Bucket a classified vendor plus raw strings into a default profile. */
    static Profile forGpu(String vendor, String gpuModel, String socModel) {
        if ("adreno".equals(vendor)) {
            int number = adrenoNumber(gpuModel, socModel);
            String label = number > 0 ? "Adreno " + number : "Adreno";
            // The checks run from high to low and their order matters: 725 is caught before the
            // 700 range, so it keeps 720 instead of 540, and 640 is caught before the 630 range.
            if (number >= 730) {
                return new Profile("adreno_730_plus", label, "720", "60");
            }
            if (number == 725) {
                return new Profile("adreno_725", label, "720", "30");
            }
            if (number >= 700) {
                return new Profile("adreno_7xx_low", label, "540", "30");
            }
            if (number == 650 || number == 660) {
                return new Profile("adreno_650_660", label, "540", "30");
            }
            if (number == 640) {
                return new Profile("adreno_640", label, "720", "30");
            }
            // Reached only by 630..699 values not taken above, e.g. 642 or 644 gives 540, while
            // 618 or 620 falls to 432.
            if (number >= 630) {
                return new Profile("adreno_630_644", label, "540", "30");
            }
            if (number >= 600) {
                return new Profile("adreno_6xx_low", label, "432", "30");
            }
            if (number >= 100) {
                return new Profile("adreno_5xx", label, "360", "30");
            }
            // adrenoNumber yields 0 or 100..999, so this is reached only when no generation was
            // found; an unknown Adreno gets 720 at 30 fps.
            return new Profile("adreno_unknown", label, "720", "30");
        }
        if ("mali".equals(vendor)) {
            // A null model string skips straight to classifying by SoC code.
            Matcher brand = gpuModel == null ? null : MALI.matcher(gpuModel);
            if (brand != null && brand.find()) {
                int generation = Integer.parseInt(brand.group(1));
                Matcher coresMatch = CORES.matcher(gpuModel);
                int cores = 0;
                if (coresMatch.find()) {
                    // Group 1 is null when the MC/MP form matched, so "Mali-G610 MC6" gives 6 and
                    // "10 cores" gives 10.
                    cores = Integer.parseInt(coresMatch.group(1) != null ? coresMatch.group(1) : coresMatch.group(2));
                }
                String label = "Mali-G" + generation + (cores > 0 ? " MC" + cores : "");
                boolean bigGeneration = generation == 610 || generation == 615 || generation == 620
                        || generation == 710 || generation == 715 || generation == 720
                        || generation == 725 || generation == 925;
                if (bigGeneration && cores >= 10) {
                    return new Profile("mali_big", label, "540", "30");
                }
                // Zero cores means the count was not reported, so a big generation with no count
                // gets the middle tier. Examples: "Mali-G710 MC10" gives mali_big, "Mali-G77 MC9"
                // gives mali_mid, "Mali-G77 MC7" gives mali_small.
                if ((bigGeneration && (cores == 0 || cores >= 5))
                        || ((generation == 77 || generation == 78) && cores >= 9)) {
                    return new Profile("mali_mid", label, "432", "30");
                }
                return new Profile("mali_small", label, "360", "30");
            }
            // No recognisable Mali generation in the model string: classify
            // by the SoC code instead.
            String chip = chip(socModel);
            String[] known = chip == null ? null : MEDIATEK_MALI.get(chip);
            if (known != null) {
                // The table stores the height as text, so the id comes from it: "540" gives
                // mali_big and anything else gives mali_mid. The label reads like "Mali-G710 MC10
                // (MT6983)".
                return new Profile(
                        "540".equals(known[1]) ? "mali_big" : "mali_mid",
                        known[0] + " (" + chip + ")", known[1], "30");
            }
            // Only MediaTek codes reach this tier. A Qualcomm code reported with a Mali vendor
            // falls through to mali_unknown at 432.
            if (chip != null && chip.startsWith("MT")) {
                // Unlisted MediaTek chip: lowest Mali tier.
                return new Profile("mali_small", "Mali (" + chip + ")", "360", "30");
            }
            // Neither brand nor chip known.
            return new Profile("mali_unknown", "Mali", "432", "30");
        }
        if ("powervr".equals(vendor)) {
            return new Profile("powervr", "PowerVR", "360", "30");
        }
        return new Profile("other", "this GPU", "720", "30");
    }

    /** The richest SoC identifier this device exposes: the platform SOC_MODEL
     *  (API 31+) when set, else the HARDWARE board name. */
    static String socModel() {
        // SOC_MODEL exists only from API 31. Empty or "unknown" counts as absent, and the board
        // name is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && Build.SOC_MODEL != null && !Build.SOC_MODEL.isEmpty() && !"unknown".equals(Build.SOC_MODEL)) {
            return Build.SOC_MODEL;
        }
        return Build.HARDWARE;
    }

    /** The profile for this device. A vendor that is neither Adreno nor Mali
     *  counts as PowerVR when the PowerVR device node exists or the SoC is a
     *  MediaTek part. */
    static Profile current() {
        GpuDriverStore.Vendor vendor = GpuDriverStore.vendor();
        String soc = socModel();
        String chip = chip(soc);
        // The driver store's vendor wins. If it reports neither Adreno nor Mali, a MediaTek SoC is
        // taken as PowerVR even without the device node.
        String vendorId = vendor == GpuDriverStore.Vendor.ADRENO ? "adreno"
                : vendor == GpuDriverStore.Vendor.MALI ? "mali"
                : new File("/dev/pvrsrvkm").exists() || (chip != null && chip.startsWith("MT"))
                ? "powervr" : "other";
        String gpuModel = GpuDriverStore.gpuModel();
        return forGpu(vendorId, gpuModel, soc);
    }

    /**
     * Record the profile id and seed the render height and frame rate only
     * where no value is stored yet; values already set stand. Returns a
     * one-line human summary.
     */
    static String seedDefaults(Context context) {
        SharedPreferences prefs = RuntimeActivity.renderPrefs(context);
        Profile profile = current();
        // The profile id is written on every call, even when both settings are kept.
        SharedPreferences.Editor edit = prefs.edit().putString(KEY_PROFILE, profile.id);
        StringBuilder seeded = new StringBuilder();
        // Each key is checked on its own, so a height the player chose survives while a missing
        // fps is still seeded.
        if (!prefs.contains("render_height")) {
            edit.putString("render_height", profile.renderHeight);
            seeded.append("render_height=").append(profile.renderHeight);
        }
        if (!prefs.contains("fps")) {
            edit.putString("fps", profile.fps);
            // The separator is added only when a height was appended first.
            seeded.append(seeded.length() > 0 ? ", " : "").append("fps=").append(profile.fps);
        }
        // commit, not apply: the values are written before this returns.
        edit.commit();
        String summary = "GPU profile " + profile
                + (seeded.length() > 0 ? "; first-start settings " + seeded
                : "; the player's own resolution and frame rate kept");
        Log.i("zenteto", summary);
        return summary;
    }
}
