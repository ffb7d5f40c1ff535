/*
 * Base class for the Robolectric tests of Main: each test gets an empty download folder and its
 * own TestServer, and static helpers act on the screen as a user would. Most helpers work through
 * the latest AlertDialog and idle the main looper after each action, because dialogs and row
 * updates are posted to that looper. waitUntil polls with real sleeps so that the download threads
 * can progress between checks.
 */
package com.ralvefen.fastdownloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Starts each test with an empty download folder in one external storage folder (FileProvider
 * keeps its first root for the whole run) and a TestServer, and drives Main as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A fixed path under the JVM temp folder, shared by every test in the run.
     */
    static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "storage");

    TestServer server;

    @Before
    public void setUpStorageAndServer() throws Exception {
        // Must run before getFolder, which reads the external storage directory to build the
        // folder path.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        File[] files = ListDownload.getFolder().listFiles();
        // Only plain files are removed; leftovers from an earlier test would otherwise change
        // names, sizes and resume offsets.
        for (File file : files) {
            file.delete();
        }
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts Main and accepts the privacy policy. */
    static ActivityController<Main> startMain() {
        // setup runs create, start, resume and the first layout; the privacy dialog shown then is
        // the latest dialog, and it gets accepted.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        click(DialogInterface.BUTTON_POSITIVE);
        return controller;
    }

    static AlertDialog dialog() {
        // Idling first lets posted dialogs appear before the latest one is read; the result is
        // null when no dialog was shown.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        // Idling after the click runs the work that the button's listener posted.
        idle();
    }

    /** Types the link into the Add dialog, which must be open, and presses Download. */
    static void typeLink(String link) {
        ((EditText) shadowOf(dialog()).getView()).setText(link);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    static void add(Main main, String link) {
        main.findViewById(R.id.btnAdd).performClick();
        typeLink(link);
    }

    static LinearLayout row(Main main, int index) {
        // Rows stay in the layout after Clean or Delete, so a download's index is also its child
        // index.
        return (LinearLayout) ((LinearLayout) main.findViewById(R.id.linearDownload)).getChildAt(index);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits until the row's info text starts with the prefix. */
    static void waitFor(View row, String prefix) throws InterruptedException {
        waitUntil(() -> text(row, R.id.txtInfo).startsWith(prefix));
        // Checked again so that a timeout reports the text the row actually shows.
        assertTrue(text(row, R.id.txtInfo), text(row, R.id.txtInfo).startsWith(prefix));
    }

    /** Waits until the row's button shows the drawable, as it does when its task has ended. */
    static void waitForButton(View row, int drawable) throws InterruptedException {
        waitUntil(() -> drawable == shadowOf(((ImageButton) row.findViewById(R.id.btnPause)).getDrawable()).getCreatedFromResId());
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of 10 ms, about 20 seconds; each round idles so that updates posted
        // by download threads reach the views.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The intent of the screen that the activity started last, which must be the given one. */
    static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the queue, so each call checks the next
        // screen started.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] saved(String name) throws Exception {
        return Files.readAllBytes(new File(ListDownload.getFolder(), name).toPath());
    }

    /** How many open descriptors of this process point at the saved file, read from Linux's /proc. */
    static long handles(String name) {
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            // The canonical path resolves any symlinks in the temp folder, because the /proc links
            // point at the resolved file.
            Path file = new File(ListDownload.getFolder(), name).getCanonicalFile().toPath();
            return descriptors.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException closed) {
                    return false;
                }
            }).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
}
