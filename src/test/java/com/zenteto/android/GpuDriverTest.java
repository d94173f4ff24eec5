package com.zenteto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GpuDriverTest {
    private final Context context = Harness.context();

    private static String meta(String name, String library) {
        return "{\"schemaVersion\":1,\"name\":\"" + name + "\",\"packageVersion\":\"2\","
                + "\"vendor\":\"Mesa\",\"driverVersion\":\"25.0\",\"minApi\":28,"
                + "\"libraryName\":\"" + library + "\"}";
    }

    /** A zip holding each non-null entry: meta.json, then name with body. */
    private File zip(String metaJson, String name, String body) throws IOException {
        File file = File.createTempFile("driver", ".zip", context.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            if (metaJson != null) {
                out.putNextEntry(new ZipEntry("meta.json"));
                out.write(metaJson.getBytes(StandardCharsets.UTF_8));
            }
            if (name != null) {
                out.putNextEntry(new ZipEntry(name));
                out.write(body.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return file;
    }

    /** An ELF header as far as the stand-in reads it: 64-bit, little-endian, a shared object. */
    private static final String ELF =
            "\u007fELF\u0002\u0001\u0001" + "\u0000".repeat(9) + "\u0003\u0000";

    private static View find(Activity activity, String text) {
        return TestSupport.find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    private static boolean shows(Activity activity, String part) {
        return TestSupport.texts(activity.getWindow().getDecorView()).contains(part);
    }

    private static void click(Activity activity, String text) {
        TestSupport.click(activity.getWindow().getDecorView(), text);
    }

    private static GpuDriverActivity page(Intent intent) {
        return Robolectric.buildActivity(GpuDriverActivity.class, intent).setup().get();
    }

    private GpuDriverActivity page() {
        return page(new Intent(context, GpuDriverActivity.class));
    }

    /** Picks the zip as a player would and waits for the install; returns the dialog's text. */
    private static String install(GpuDriverActivity page, File zip) throws InterruptedException {
        click(page, "Install from a .zip…");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("application/zip", pick.getType());
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip)));
        for (int i = 0; i < 500 && find(page, "Install from a .zip…") == null; i++) {
            Thread.sleep(10);
            Harness.idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        String text = message.getText().toString();
        dialog.dismiss();
        return text;
    }

    private void choose(String zipMeta, String library, String body) throws Exception {
        Harness.gameFolder(context);
        GpuDriverActivity page = page();
        install(page, zip(zipMeta, library, body));
        click(page, "Test Turnip");
        click(page, "Start game");
        assertTrue(page.isFinishing());
        assertEquals(RuntimeActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void installedDriverChosenOnThePageReachesTheRuntime() throws Exception {
        choose(meta("Test Turnip", "libvulkan_test.so"), "libvulkan_test.so", ELF);
        GpuDriverStore.Installed driver = GpuDriverStore.selectedDriver(context);
        assertNotNull(driver);
        Harness.startGame();
        assertEquals(driver.directory.getAbsolutePath() + "/",
                NativeRuntime.env("DS2_CUSTOM_DRIVER_DIR"));
        assertEquals("libvulkan_test.so", NativeRuntime.env("DS2_VK_CUSTOM_DRIVER"));
    }

    @Test
    public void zipWithoutItsLibraryIsRefusedAndLeavesNothing() throws Exception {
        GpuDriverActivity page = page();
        String message = install(page, zip(meta("Test Turnip", "libvulkan_test.so"), null, null));
        assertTrue(message, message.contains("libvulkan_test.so"));
        assertNull(find(page, "Test Turnip"));
        assertEmptyRoot();
    }

    @Test
    public void zipsThatAreNoDriverPackageAreRefused() throws Exception {
        File[] refused = {
                zip(null, "libvulkan_test.so", ELF),
                zip("{not json", "libvulkan_test.so", ELF),
                zip(meta("Test Turnip", ""), "libvulkan_test.so", ELF),
                zip(meta("Test Turnip", "../escape.so"), "../escape.so", ELF),
        };
        for (File zip : refused) {
            try (FileInputStream in = new FileInputStream(zip)) {
                GpuDriverStore.install(context, in);
                fail("installed " + zip);
            } catch (IOException expected) {
            }
        }
        assertEmptyRoot();
    }

    private void assertEmptyRoot() {
        String[] left = GpuDriverStore.root(context).list();
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void libraryThatIsNoElfEndsTheGameOnTheDriverPage() throws Exception {
        choose(meta("Test Turnip", "libvulkan_test.so"), "libvulkan_test.so", "not a library");
        ActivityController<RuntimeActivity> game =
                Robolectric.buildActivity(RuntimeActivity.class).setup();
        // The stand-in reports the failure and its main returns, which finishes the activity.
        for (int i = 0; i < 500 && !game.get().isFinishing(); i++) {
            Thread.sleep(10);
            Harness.idle();
        }
        assertTrue(game.get().isFinishing());
        assertTrue(Harness.noExit(() -> game.pause().stop().destroy()));
        Intent started = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(GpuDriverActivity.class.getName(), started.getComponent().getClassName());
        String summary = started.getStringExtra("graphics_failure");
        assertNotNull(summary);
        GpuDriverActivity page = page(started);
        assertNotNull(find(page, summary));
        assertNotNull(find(page, "Start game"));
    }

    @Test
    public void startThatDiedWhileBootingFallsBackToTheSystemDriver() throws Exception {
        choose(meta("Test Turnip", "libvulkan_test.so"), "libvulkan_test.so", ELF);
        // A start whose boot settled keeps the choice.
        GpuDriverStore.markBootPending(context);
        GpuDriverStore.clearBootPending(context);
        GpuDriverStore.markBootPending(context);
        assertNotNull(GpuDriverStore.selectedDriver(context));
        // That start died while booting: the next one drops the driver.
        GpuDriverStore.markBootPending(context);
        assertNull(GpuDriverStore.selectedDriver(context));

        Intent fromGame = new Intent(context, GpuDriverActivity.class).putExtra("from_game", true);
        GpuDriverActivity page = page(fromGame);
        assertTrue(shows(page, "Test Turnip ended while the game was booting"));
        assertNotNull(find(page, "Back to game"));
        click(page, "Test Turnip");
        assertFalse(shows(page, "ended while the game was booting"));
        click(page, "Apply and restart");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Harness.noExit(() -> {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Harness.idle();
        }));
        Intent restart = shadowOf(page).getNextStartedActivity();
        assertEquals(RuntimeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void turnipRulesFollowTheAdrenoNumber() throws Exception {
        GpuDriverStore.Metadata turnip = new GpuDriverStore.Metadata(
                new JSONObject(meta("Mesa Turnip", "libvulkan_freedreno.so")));
        GpuDriverStore.Metadata other = new GpuDriverStore.Metadata(
                new JSONObject(meta("Qualcomm 744", "vulkan.adreno.so")));
        assertTrue(GpuDriverStore.needsAdreno650SyncDraw("Adreno650v2", turnip));
        assertFalse(GpuDriverStore.needsAdreno650SyncDraw("Adreno660v1", turnip));
        assertFalse(GpuDriverStore.needsAdreno650SyncDraw("Adreno650v2", other));
        assertTrue(GpuDriverStore.needsTurnipSysmem("Adreno830v2", turnip));
        assertFalse(GpuDriverStore.needsTurnipSysmem("Adreno750v2", turnip));
        assertFalse(GpuDriverStore.needsTurnipSysmem("Adreno830v2", other));
    }
}
