/*
 * Checks Main's start screen, the privacy policy stored through DBApp, and the About, Privacy and
 * exit flows. Apart from the first test, each test starts Main through startMain, which accepts
 * the policy.
 */
package com.ralvefen.fastdownloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTest {

    @Test
    public void startShowsToolbarButtonsEmptyListAdNotificationAndPolicy() {
        // Built without startMain, so the policy dialog stays open for the last check.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Options", menu.findItem(R.id.action_settings).getTitle());
        assertEquals("About", menu.findItem(R.id.action_info).getTitle());
        assertEquals("Privacy", menu.findItem(R.id.action_privacy).getTitle());
        assertEquals("Exit", menu.findItem(R.id.action_exit).getTitle());
        assertEquals("Add", ((Button) main.findViewById(R.id.btnAdd)).getText());
        assertEquals("Folder", ((Button) main.findViewById(R.id.btnFolder)).getText());
        assertEquals("Browser", ((Button) main.findViewById(R.id.btnBrowser)).getText());
        assertEquals("Clean", ((Button) main.findViewById(R.id.btnClean)).getText());
        assertEquals("Exit", ((Button) main.findViewById(R.id.btnExit)).getText());
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.linearDownload)).getChildCount());
        assertTrue(((LinearLayout) main.findViewById(R.id.linearAds)).getChildAt(0) instanceof AdView);

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Main posts a notification with the id NOTIFICATION_ALERTA_ID, and its text, the
        // EXTRA_TEXT extra, reads Running.
        assertEquals("Running", shadowOf(notifications).getNotification(Main.NOTIFICATION_ALERTA_ID)
                .extras.getCharSequence("android.text").toString());
        assertEquals("Privacy Policy", shadowOf(dialog()).getTitle());
    }

    @Test
    public void acceptStoresTheAgreementAndCancelClosesTheApp() {
        Main main = startMain().get();
        assertFalse(main.isFinishing());
        // Opens the database named fastdownloadmanager at version 1 and reads its single config
        // row; accepting the policy must have set it to 'true'.
        SQLiteDatabase db = new DBApp(main, "fastdownloadmanager", null, 1).getReadableDatabase();
        Cursor config = db.rawQuery("SELECT policy FROM config WHERE idconfig = ?", new String[]{"1"});
        assertTrue(config.moveToFirst());
        assertEquals("true", config.getString(0));
        config.close();
        db.close();

        ShadowAlertDialog.reset();
        // With the policy stored, a new Main shows no dialog at all.
        Robolectric.buildActivity(Main.class).setup();
        assertNull(dialog());

        // Deleting the database makes DBApp.onCreate write 'false' again, so the policy dialog
        // returns, and refusing it finishes Main.
        RuntimeEnvironment.getApplication().deleteDatabase("fastdownloadmanager");
        Main refused = Robolectric.buildActivity(Main.class).setup().get();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void aboutPrivacyExitAndBack() throws Exception {
        Main main = startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_info);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Version: 1.0 ."));
        shadowOf(main).clickMenuItem(R.id.action_privacy);
        assertEquals("Privacy Policy", shadowOf(dialog()).getTitle());

        // Back on its own does not close Main.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        grantStorage();
        // A download held at the gate keeps Main busy, so Exit warns that downloads will be
        // cancelled; the message joins two Words entries.
        add(main, server.url("/gate-65536.bin"));
        waitFor(row(main, 0), "50%");
        shadowOf(main).clickMenuItem(R.id.action_exit);
        assertEquals("All downloads will be cancelled. Do you want to close the app?", shadowOf(dialog()).getMessage());
        // No keeps Main open, and the download goes on.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        server.open();
        waitFor(row(main, 0), "100%");
        // With nothing running, the exit question comes without the warning, and Yes finishes
        // Main.
        main.findViewById(R.id.btnExit).performClick();
        assertEquals("Do you want to close the app?", shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
