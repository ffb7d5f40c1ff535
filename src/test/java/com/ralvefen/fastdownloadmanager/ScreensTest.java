/*
 * Drives the app's screens end to end under Robolectric against the server inherited from AppTest.
 * It checks three flows: settings changed in Options take effect when Main resumes, the folder
 * button asks for storage before Explorer lists the downloads, and a download caught in Browser is
 * passed to Main. Each second screen is built from the Intent that started(...) returns for it,
 * and progress is read from Main's list rows.
 */
package com.ralvefen.fastdownloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

    @Test
    @SuppressWarnings("deprecation")
    public void optionsChangesApplyWhenMainResumes() throws Exception {
        grantStorage();
        ActivityController<Main> controller = startMain();
        Main main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Main stays paused while Options is in front, so the resume below is what makes it pick
        // up the edited settings.
        controller.pause();
        Options options = Robolectric.buildActivity(Options.class, started(main, Options.class)).setup().get();

        EditTextPreference maximum = (EditTextPreference) options.findPreference("opt_maximumdownloads");
        assertEquals("10", maximum.getText());
        assertEquals("1024", ((EditTextPreference) options.findPreference("opt_buffersize")).getText());
        ListPreference mode = (ListPreference) options.findPreference("opt_downloadmode");
        assertEquals("simultaneous", mode.getValue());
        CheckBoxPreference notifications = (CheckBoxPreference) options.findPreference("opt_notifications");
        CheckBoxPreference confirmExit = (CheckBoxPreference) options.findPreference("opt_confirmexit");
        assertTrue(notifications.isChecked() && confirmExit.isChecked());
        // One download at a time, no notification and no exit prompt, all applied at the next
        // resume.
        maximum.setText("1");
        ((EditTextPreference) options.findPreference("opt_buffersize")).setText("4096");
        notifications.setChecked(false);
        confirmExit.setChecked(false);
        controller.resume();

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(Main.NOTIFICATION_ALERTA_ID));
        // The gate file sends 32768 of its 65536 bytes and then holds, so row 0 sticks at 50% and
        // keeps the only slot while the second file queues.
        add(main, server.url("/gate-65536.bin"));
        add(main, server.url("/second-100.bin"));
        waitFor(row(main, 0), "50%");
        assertEquals("Waiting in queue", text(row(main, 1), R.id.txtInfo));

        controller.pause();
        notifications.setChecked(true);
        // Queue mode keeps the second file waiting even with the limit raised to 5, and the
        // notification now turned on reads Running.
        mode.setValue("queue");
        maximum.setText("5");
        controller.resume();
        assertEquals("Running", shadowOf(manager).getNotification(Main.NOTIFICATION_ALERTA_ID)
                .extras.getCharSequence("android.text").toString());
        assertEquals("Waiting in queue", text(row(main, 1), R.id.txtInfo));
        controller.pause();
        // In simultaneous mode the second file finishes while the gate is still shut; opening the
        // gate then lets row 0 finish.
        mode.setValue("simultaneous");
        controller.resume();
        waitFor(row(main, 1), "100%");
        server.open();
        waitFor(row(main, 0), "100%");

        // With exit confirmation off, one click finishes Main with no dialog.
        main.findViewById(R.id.btnExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void folderListsTheDownloadsAndOpensOne() throws Exception {
        ActivityController<Main> controller = startMain();
        Main main = controller.get();
        main.findViewById(R.id.btnFolder).performClick();
        // Without a storage grant the click requested one with code 30003, and a denial answers
        // with a toast.
        main.onRequestPermissionsResult(30003, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        assertEquals(30003, shadowOf(main).getLastRequestedPermission().requestCode);

        grantStorage();
        add(main, server.url("/one-1000.txt"));
        add(main, server.url("/two-5000.bin"));
        waitFor(row(main, 0), "100%");
        waitFor(row(main, 1), "100%");
        main.findViewById(R.id.btnFolder).performClick();
        Explorer explorer = Robolectric.buildActivity(Explorer.class, started(main, Explorer.class)).setup().get();

        ListView files = explorer.findViewById(R.id.lstFiles);
        shadowOf(files).populateItems();
        assertEquals(2, files.getChildCount());
        assertEquals("one-1000.txt", ((TextView) files.getChildAt(0).findViewById(android.R.id.text1)).getText());
        // 5000 / 1024 = 4.8828, shown to two places as 4.88 KB.
        assertEquals("4.88 KB", ((TextView) files.getChildAt(1).findViewById(android.R.id.text2)).getText());
        // The .txt file opens as a VIEW intent on a content URI typed text/plain.
        shadowOf(files).performItemClick(0);
        Intent open = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void browserHandsAPageDownloadToMain() throws Exception {
        grantStorage();
        ActivityController<Main> controller = startMain();
        controller.get().findViewById(R.id.btnBrowser).performClick();
        Browser browser = Robolectric.buildActivity(Browser.class,
                started(controller.get(), Browser.class)).setup().get();

        ((EditText) browser.findViewById(R.id.edtAddress)).setText("127.0.0.1/page.html");
        browser.findViewById(R.id.btnGo).performClick();
        WebView webView = browser.findViewById(R.id.webView);
        assertEquals("http://127.0.0.1/page.html", shadowOf(webView).getLastLoadedUrl());
        // Browser answers the download callback by starting Main with the URL as the Intent data.
        shadowOf(webView).getDownloadListener().onDownloadStart(server.url("/page-700.bin"), "", "", "", 700);

        Intent link = started(browser, Main.class);
        assertEquals(Uri.parse(server.url("/page-700.bin")), link.getData());
        // newIntent hands the link to the Main already running, which downloads the 700 bytes and
        // stays open.
        controller.newIntent(link);
        waitFor(row(controller.get(), 0), "100%");
        assertFalse(controller.get().isFinishing());
    }
}
