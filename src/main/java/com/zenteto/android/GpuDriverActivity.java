/*
 * Lets the player pick the system GPU driver or an installed driver package, remove packages,
 * install one from a picked zip, and then start, return to or restart the game. render rebuilds
 * the whole page from GpuDriverStore on each resume and after every choice, removal or install, so
 * no view keeps state of its own. Choices are written to the store at once, and the primary button
 * compares the current choice with the one captured in onCreate. An install reads the zip on a
 * background thread and reports on the UI thread, with the installing flag holding the button
 * disabled meanwhile.
 */
package com.zenteto.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * The GPU driver page: the system driver or an installed driver package, installing one from a
 * zip, and removing one. The choice takes effect at the next game start.
 */
public final class GpuDriverActivity extends Activity {
    /**
     * Matched in onActivityResult to recognise the zip picker's result.
     */
    private static final int REQUEST_PICK_ZIP = 1;
    /** Set when the game opens this page; a changed choice then needs a restart. */
    static final String EXTRA_FROM_GAME = "from_game";
    /** Set by the game when its graphics failed to start; the text is shown at the top. */
    static final String EXTRA_GRAPHICS_FAILURE = "graphics_failure";
    /**
     * Colour for the graphics failure text and the fallback note.
     */
    private static final int WARNING = Color.rgb(255, 196, 80);
    private LinearLayout page;
    private boolean fromGame;
    private String graphicsFailure;
    /**
     * Null stands for the system driver, just as choice() returns it.
     */
    private String originalChoice;
    /**
     * True from the start of an install until its UI-thread callback; render reads it to relabel
     * and disable the install button.
     */
    private boolean installing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decides which of the three primary buttons is shown.
        fromGame = getIntent().getBooleanExtra(EXTRA_FROM_GAME, false);
        graphicsFailure = getIntent().getStringExtra(EXTRA_GRAPHICS_FAILURE);
        // Snapshot of the choice at creation; primaryButton compares against it.
        originalChoice = choice();

        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.rgb(18, 24, 30));
        int pad = dp(20);
        page.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(18, 24, 30));
        // Stretches the page to the screen height even when its content is shorter.
        scroll.setFillViewport(true);
        scroll.addView(page, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Same insets handling as the game folder page.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            // The insets go on the scroll view, so the page stays clear of the system bars; they
            // are returned, not consumed.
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
        // The store may have changed while the page was hidden, so every resume rebuilds the page.
        render();
    }

    /** The chosen driver's folder name, null for the system driver. */
    private String choice() {
        GpuDriverStore.Installed selected = GpuDriverStore.selectedDriver(this);
        // selectedDriver gives null when the chosen library is no longer a file, so such a choice
        // shows as the system driver.
        return selected != null ? selected.directory.getName() : null;
    }

    private int dp(float value) {
        // For example, at density 2.75, dp(20) rounds 55.0 to 55 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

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

    private RadioButton choiceButton(String label, boolean checked,
                                     GpuDriverStore.Installed driver) {
        RadioButton r = new RadioButton(this);
        r.setText(label);
        r.setTextSize(16);
        r.setTextColor(Color.WHITE);
        r.setChecked(checked);
        // The page is rebuilt after each choice, so no RadioGroup is needed to uncheck the others.
        r.setOnClickListener(view -> {
            // A null driver clears the choice; any choice also clears the fallback note, so the
            // rebuilt page drops it.
            GpuDriverStore.select(this, driver);
            render();
        });
        return r;
    }

    private void render() {
        // Everything is rebuilt, so the radio checks, labels and primary button always match the
        // store.
        page.removeAllViews();
        page.addView(text("GPU driver", 24, true));
        if (graphicsFailure != null) {
            TextView failure = text(graphicsFailure, 15, true);
            failure.setTextColor(WARNING);
            page.addView(failure);
        }
        // Stays non-null until the player makes a new choice.
        String fellBack = GpuDriverStore.fellBackFrom(this);
        if (fellBack != null) {
            TextView note = text("The last start with " + fellBack + " ended while the game "
                    + "was booting, so the system GPU driver is used again.", 15, true);
            note.setTextColor(WARNING);
            page.addView(note);
        }
        page.addView(dim("A driver package (.zip with a meta.json) replaces the device's own "
                + "Vulkan driver for the game. The choice takes effect when the game starts."));

        String current = choice();
        page.addView(choiceButton("System GPU driver", current == null, null));
        for (GpuDriverStore.Installed driver : GpuDriverStore.installed(this)) {
            GpuDriverStore.Metadata meta = driver.metadata;
            // Falls back to the library name when the package has no name; read never yields an
            // empty library name.
            page.addView(choiceButton(meta.name.isEmpty() ? meta.libraryName : meta.name,
                    driver.directory.getName().equals(current), driver));
            // For example, "Version 1.2, driver 24.1 · Qualcomm · by someone", with the
            // description on a new line when present.
            StringBuilder line = new StringBuilder("Version " + meta.packageVersion);
            if (!meta.driverVersion.isEmpty()) line.append(", driver ").append(meta.driverVersion);
            if (!meta.vendor.isEmpty()) line.append(" · ").append(meta.vendor);
            if (!meta.author.isEmpty()) line.append(" · by ").append(meta.author);
            if (!meta.description.isEmpty()) line.append('\n').append(meta.description);
            page.addView(dim(line.toString()));
            // If this driver was the choice, the store first switches back to the system driver,
            // then deletes its folder.
            page.addView(button("Remove", view -> {
                GpuDriverStore.remove(this, driver);
                render();
            }));
        }

        Button install = button(installing ? "Installing…" : "Install from a .zip…",
                view -> pickZip());
        // Disabled so a second install cannot start while one runs.
        install.setEnabled(!installing);
        page.addView(install);
        page.addView(primaryButton());
    }

    private Button primaryButton() {
        if (!fromGame) {
            // Opened from the launcher path or after a graphics failure: the game is not running.
            return button("Start game", view -> {
                // Not opened by the game, so the game is started fresh and this page closes.
                startActivity(new Intent(this, RuntimeActivity.class));
                finish();
            });
        }
        // Objects.equals treats two nulls as equal: choosing a package and then the system driver
        // again gives "Back to game".
        if (Objects.equals(originalChoice, choice())) {
            return button("Back to game", view -> finish());
        }
        return button("Apply and restart", view ->
                new AlertDialog.Builder(this)
                        .setTitle("Restart the game?")
                        .setMessage("The GPU driver is chosen when the game starts, so the "
                                + "game restarts now. Progress since the last save is lost.")
                        .setPositiveButton("Restart", (d, w) -> {
                            // As on the game folder page: a new task, then the process ends so
                            // the running game does not continue on the old driver.
                            Intent intent = new Intent(this, RuntimeActivity.class);
                            // Starts the game in a new task that replaces the old one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            // Ends this process, which holds the running game, right after the new
                            // start is requested.
                            Runtime.getRuntime().exit(0);
                        })
                        .setNegativeButton("Cancel", null)
                        .show());
    }

    private void pickZip() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        try {
            // The RuntimeException covers the case where no app can handle the picker intent.
            startActivityForResult(intent, REQUEST_PICK_ZIP);
        } catch (RuntimeException e) {
            Toast.makeText(this, "No file picker available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request or a result without a Uri changes nothing.
        if (requestCode != REQUEST_PICK_ZIP || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        install(data.getData());
    }

    /** Reads the zip on a background thread; the page shows the result. */
    private void install(Uri uri) {
        installing = true;
        // Rendered before the thread starts, so the button reads "Installing…" at once.
        render();
        new Thread(() -> {
            String result;
            boolean ok = false;
            // openInputStream may return null; the stream is closed whether or not the install
            // succeeds.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("the file could not be opened");
                // On failure this throws with a message meant for the player and removes the
                // partly written folder.
                GpuDriverStore.Installed driver = GpuDriverStore.install(this, in);
                result = "Installed " + driver.metadata.name + ". Choose it below to use it.";
                ok = true;
            } catch (IOException | RuntimeException e) {
                // Some exceptions have no message, so their toString is shown instead.
                result = (e.getMessage() != null ? e.getMessage() : e.toString())
                        + "\n\nNothing was installed.";
            }
            // Effectively final copies, so the UI-thread lambda can capture them.
            String message = result;
            boolean installed = ok;
            runOnUiThread(() -> {
                // Cleared first; a page destroyed during the install gets no render and no dialog.
                installing = false;
                if (isDestroyed()) return;
                render();
                new AlertDialog.Builder(this)
                        .setTitle(installed ? "Driver installed" : "Cannot install this driver")
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            });
        }, "GPU driver install").start();
    }
}
