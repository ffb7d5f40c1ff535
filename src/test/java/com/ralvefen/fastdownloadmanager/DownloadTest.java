/*
 * Runs whole downloads through Main against the local TestServer: adding links, rejecting bad
 * ones, links sent by other apps, failures, pause and resume, the row menu, the Clean dialog and
 * queue mode. Files named "gate" reach their first half and then wait until server.open(). That
 * gives the tests a fixed point at which to pause, cancel or run two tasks at once. Checks read
 * the row texts and the saved bytes, and wait for a state instead of sleeping a fixed time.
 */
package com.ralvefen.fastdownloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

public class DownloadTest extends AppTest {

    @Test
    public void addAsksPermissionThenDownloadsLinksByteForByte() throws Exception {
        Main main = startMain().get();
        main.findViewById(R.id.btnAdd).performClick();
        // Without the storage grant, Add asks for WRITE_EXTERNAL_STORAGE with request code 30002
        // instead of opening its dialog.
        assertEquals(30002, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(30002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

        grantStorage();
        main.onRequestPermissionsResult(30002, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GRANTED);
        // A granted result opens the Add dialog directly, so the link is typed without pressing
        // Add again.
        typeLink(server.url("/small-3000.bin"));
        add(main, server.url("/big-300000.bin?x=1"));
        // The sizes are convertBytes results: 3000/1024 gives 2.93 KB and 300000/1024 gives 292.97
        // KB; the query ?x=1 does not become part of the saved name.
        waitFor(row(main, 0), "100% [2.93 KB]");
        waitFor(row(main, 1), "100% [292.97 KB]");
        assertEquals("small-3000.bin", text(row(main, 0), R.id.txtName));
        assertEquals("2.93 KB", text(row(main, 0), R.id.txtSize));
        assertEquals("292.97 KB", text(row(main, 1), R.id.txtSize));
        assertArrayEquals(TestServer.content("/small-3000.bin"), saved("small-3000.bin"));
        assertArrayEquals(TestServer.content("/big-300000.bin"), saved("big-300000.bin"));
    }

    @Test
    public void invalidLinksShowToastAndReopenTheDialog() {
        grantStorage();
        Main main = startMain().get();
        // Main rejects each of these links; the Add dialog comes back for another try, and no row
        // is created.
        for (String link : new String[]{"example", "http://localhost/a", "https://www.youtube.com/a.mp4",
                "https://youtu.be/a", "https://www.google.com/a.zip"}) {
            ShadowToast.reset();
            add(main, link);
            assertEquals(link, "The URL is incorrect", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog().isShowing());
            assertEquals("Add download", shadowOf(dialog()).getTitle());
        }
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.linearDownload)).getChildCount());
    }

    @Test
    public void viewIntentDownloadsAtStartAndThroughOnNewIntent() throws Exception {
        grantStorage();
        Intent shared = new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/shared-1000.bin")));
        // The manifest must route an http ACTION_VIEW to Main with singleTask launch mode, so a
        // second link reaches the running Main through onNewIntent, as controller.newIntent does
        // here.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(shared, 0).activityInfo;
        assertEquals(Main.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, shared).setup();
        // Robolectric starts each test without the database, so the policy dialog shows and must
        // be accepted.
        click(DialogInterface.BUTTON_POSITIVE);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/later-2000.bin"))));
        waitFor(row(controller.get(), 0), "100%");
        waitFor(row(controller.get(), 1), "100%");
        assertArrayEquals(TestServer.content("/later-2000.bin"), saved("later-2000.bin"));
    }

    @Test
    public void httpErrorsClosedPortAndNoLengthCannotDownload() throws Exception {
        grantStorage();
        Main main = startMain().get();
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/closed.bin";
        socket.close();
        add(main, server.url("/missing-10.bin"));
        add(main, closed);
        add(main, server.url("/nolength-100.bin"));
        // The missing file, the refused connection and the file without a length must all end in
        // the same state.
        for (int i = 0; i < 3; i++) {
            waitFor(row(main, i), "Cannot download");
        }
    }

    @Test
    public void pauseAndResumeFromTheSavedOffset() throws Exception {
        View row = startAndPauseAtHalf();
        server.open();
        // The play icon marks the end of the paused task, which stayed blocked at the gate until
        // open(). The row keeps the half it had, 32768 of 65536 bytes, and no descriptor is left
        // open on the file.
        waitForButton(row, R.drawable.ic_play);
        assertEquals("50% [32.00 KB]", text(row, R.id.txtInfo));
        assertEquals(0, handles("gate-65536.bin"));
        row.findViewById(R.id.btnPause).performClick();
        waitFor(row, "100%");
        // The resumed request asks for bytes from the saved offset 32768 onwards, and the joined
        // file must match the whole content.
        assertEquals("[bytes=32768-]", server.ranges.toString());
        assertArrayEquals(TestServer.content("/gate-65536.bin"), saved("gate-65536.bin"));
    }

    @Test
    public void resumeBeforeThePausedTaskEndsLeavesOneTaskWriting() throws Exception {
        View row = startAndPauseAtHalf();
        // Resume is clicked while the paused task is still blocked at the gate, so a new task
        // fetches the rest while the old one is still alive.
        row.findViewById(R.id.btnPause).performClick();
        waitFor(row, "100% [64.00 KB]");
        server.open();
        // Once the gate opens, the old task ends. The short sleep and idle give any late update
        // time to land, and the row and the file must still show the finished download untouched.
        waitUntil(() -> handles("gate-65536.bin") == 0);
        Thread.sleep(200);
        idle();
        assertEquals("100% [64.00 KB]", text(row, R.id.txtInfo));
        assertArrayEquals(TestServer.content("/gate-65536.bin"), saved("gate-65536.bin"));
    }

    @Test
    public void largerThan2GbDownloadsAndAStalledServerEndsInCannotDownload() throws Exception {
        grantStorage();
        Main main = startMain().get();
        add(main, server.url("/gate-huge-65536.bin"));
        View row = row(main, 0);
        // Only 32 KB has arrived, so 0% means a much larger total: 3.00 GB is about 3 × 1024³
        // bytes, beyond the int range.
        waitFor(row, "0% [32.00 KB]");
        assertEquals("3.00 GB", text(row, R.id.txtSize));
        // The gate is never opened here, so the stalled transfer must give up within waitUntil's
        // 20 seconds and close the file.
        waitFor(row, "Cannot download");
        assertEquals(0, handles("gate-huge-65536.bin"));
    }

    @Test
    public void openCancelRestartCleanAndDelete() throws Exception {
        grantStorage();
        Main main = startMain().get();
        add(main, server.url("/a-1000.txt"));
        add(main, server.url("/gate-65536.bin"));
        add(main, server.url("/missing-1.bin"));
        waitFor(row(main, 0), "100%");
        waitFor(row(main, 1), "50%");
        waitFor(row(main, 2), "Cannot download");

        main.openContextMenu(row(main, 0));
        chooseFromMenu("Open");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        // The .txt extension maps to text/plain through MimeTypeMap, and the data is a
        // FileProvider content uri.
        assertEquals("text/plain", open.getType());
        // On a completed row, the row's button opens the same file as the Open item.
        row(main, 0).findViewById(R.id.btnPause).performClick();
        assertEquals(open.getData(), shadowOf(main).getNextStartedActivity().getData());

        main.openContextMenu(row(main, 1));
        chooseFromMenu("Cancel");
        // Cancel clears the info text at once, before the blocked task has ended.
        assertEquals("", text(row(main, 1), R.id.txtInfo));
        server.open();
        waitForButton(row(main, 1), R.drawable.ic_play);
        row(main, 1).findViewById(R.id.btnPause).performClick();
        waitFor(row(main, 1), "100%");
        assertArrayEquals(TestServer.content("/gate-65536.bin"), saved("gate-65536.bin"));
        main.openContextMenu(row(main, 1));
        chooseFromMenu("Clean");
        // Clean empties the row's views but leaves the row in the layout and the file on disk;
        // Delete, below, also removes the file.
        assertEquals(0, row(main, 1).getChildCount());
        assertTrue(new File(ListDownload.getFolder(), "gate-65536.bin").exists());

        main.openContextMenu(row(main, 2));
        chooseFromMenu("Restart");
        // Restart repeats the failed download, which fails again and leaves a file behind.
        waitFor(row(main, 2), "Cannot download");
        assertTrue(new File(ListDownload.getFolder(), "missing-1.bin").exists());
        main.openContextMenu(row(main, 2));
        chooseFromMenu("Delete");
        assertEquals(0, row(main, 2).getChildCount());
        assertFalse(new File(ListDownload.getFolder(), "missing-1.bin").exists());
    }

    @Test
    public void cleanDialogEmptiesTheCheckedKinds() throws Exception {
        grantStorage();
        Main main = startMain().get();
        add(main, server.url("/done-100.bin"));
        add(main, server.url("/missing-1.bin"));
        add(main, server.url("/gate-65536.bin"));
        waitFor(row(main, 0), "100%");
        waitFor(row(main, 1), "Cannot download");
        main.openContextMenu(row(main, 2));
        chooseFromMenu("Cancel");
        server.open();
        waitForButton(row(main, 2), R.drawable.ic_play);

        main.findViewById(R.id.btnClean).performClick();
        AlertDialog clean = dialog();
        ((CheckBox) clean.findViewById(R.id.ckbCompletedDownloads)).setChecked(true);
        ((CheckBox) clean.findViewById(R.id.ckbErroneousDownloas)).setChecked(true);
        // Only the completed and erroneous kinds are checked, so the cancelled row keeps its two
        // children.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, row(main, 0).getChildCount());
        assertEquals(0, row(main, 1).getChildCount());
        assertEquals(2, row(main, 2).getChildCount());
    }

    @Test
    public void queueModeStartsTheNextDownloadWhenOneCompletesOrFails() throws Exception {
        grantStorage();
        // Committed before Main starts, so that Main reads queue mode when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("opt_downloadmode", "queue").commit();
        Main main = startMain().get();
        add(main, server.url("/gate-65536.bin"));
        add(main, server.url("/missing-1.bin"));
        add(main, server.url("/next-100.bin"));
        waitFor(row(main, 0), "50%");
        // While the first download waits at the gate, the second is queued with its button
        // disabled. The end of each download, success or failure, lets the next one start.
        assertEquals("Waiting in queue", text(row(main, 1), R.id.txtInfo));
        assertFalse(row(main, 1).findViewById(R.id.btnPause).isEnabled());
        server.open();
        waitFor(row(main, 0), "100%");
        waitFor(row(main, 1), "Cannot download");
        waitFor(row(main, 2), "100%");
    }

    /** Starts the gated file, waits for its first half and pauses it from the context menu. */
    private View startAndPauseAtHalf() throws Exception {
        grantStorage();
        Main main = startMain().get();
        add(main, server.url("/gate-65536.bin"));
        View row = row(main, 0);
        waitFor(row, "50%");
        main.openContextMenu(row);
        chooseFromMenu("Pause");
        return row;
    }

    /** Picks the item with the title from the context menu that is showing. */
    static void chooseFromMenu(String title) {
        AlertDialog menu = dialog();
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }
}
