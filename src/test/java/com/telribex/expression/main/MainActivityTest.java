/*
 * Starts MainActivity against the test server and checks three behaviours. The discovery tab is
 * shown first, and a newer version offered by the server is downloaded to external storage and
 * handed to the package installer. The personal tab's red point follows the newinfo flag in the
 * "setting" preferences, and choosing that tab clears the flag. A single back press only warns.
 */
package com.telribex.expression.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.TabHost;

import com.telribex.expression.Harness;
import com.telribex.expression.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stub.server.ExpressionServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends Harness {

    @Test
    public void startOpensDiscoveryAndUpdatesToTheNewerVersion() throws Exception {
        MainActivity ma = start(MainActivity.class);
        TabHost tabHost = (TabHost) ma.findViewById(R.id.tabhost);
        assertEquals(0, tabHost.getCurrentTab());
        assertEquals(View.VISIBLE, ma.findViewById(R.id.fm_discovery).getVisibility());
        assertEquals(View.GONE, ma.findViewById(R.id.fm_category).getVisibility());

        // The update dialog is waited for because it appears only after the server's version
        // reply, and its title must carry version 1.1.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The positive button must lead to an install Intent of the Android package MIME type once
        // the apk is written.
        waitFor(() -> shadowOf(ma).peekNextStartedActivity() != null);
        Intent install = nextStarted(ma);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file under TCJN/app must equal the server's expression-1.1.apk byte for byte,
        // so a truncated download fails here.
        File apk = new File(Environment.getExternalStorageDirectory(), "TCJN/app/locatedwatch.apk");
        assertArrayEquals(Files.readAllBytes(new File(ExpressionServer.DATA, "expression-1.1.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void redPointShowsNewDownloadsUntilThePersonalTabIsChosen() {
        MainActivity ma = start(MainActivity.class);
        TabHost tabHost = (TabHost) ma.findViewById(R.id.tabhost);
        View personalTab = tabHost.getTabWidget().getChildTabViewAt(3);
        View redPoint = personalTab.findViewById(R.id.v_bottom_tab_red_point);
        assertEquals(View.GONE, redPoint.getVisibility());
        SharedPreferences sp = ma.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Committing the flag alone must show the red point at once, with no tab change or restart
        // in between.
        sp.edit().putBoolean("newinfo", true).commit();
        assertEquals(View.VISIBLE, redPoint.getVisibility());

        // Choosing tab 3 must show fm_personal, hide the point and store newinfo as false. It is
        // read with default true, so a removed key would also fail.
        personalTab.performClick();
        assertEquals(3, tabHost.getCurrentTab());
        assertEquals(View.VISIBLE, ma.findViewById(R.id.fm_personal).getVisibility());
        assertEquals(View.GONE, redPoint.getVisibility());
        assertFalse(sp.getBoolean("newinfo", true));
    }

    @Test
    public void firstBackPressOnlyWarns() {
        MainActivity ma = start(MainActivity.class);
        // The first back press must toast more_press_exit and neither finish the activity nor
        // start another.
        ma.onBackPressed();
        assertEquals(ma.getString(R.string.more_press_exit), toast());
        assertFalse(ma.isFinishing());
        assertTrue(shadowOf(ma).getNextStartedActivity() == null);
    }
}
