/*
 * Robolectric tests that run the app's startup through the base class's start() and then check the
 * main screen and the startup dialog shown over it. They also check the three ways that dialog
 * goes away: its continue button, a call from the page through the JavaScript interface named
 * "Android", and Back. Only Back also finishes the activity.
 */
package com.welvibex.premset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.dialogs.StartupDialog;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The app starts, with the startup dialog over the main screen. */
public class StartTest extends PremsetAppBase {

    @Test
    public void startShowsMainScreenUnderStartupDialog() {
        start();
        // After start(), a file named premset.mp4 must exist in the directory that PremsetUtils
        // reports for videos.
        assertTrue(new File(PremsetUtils.getVideoFileDirectory(), "premset.mp4").exists());
        assertFalse(PremsetApplication.getInstance().isTabletSize());
        assertNotNull(activity.findViewById(R.id.premsetTitleBar));
        // The pager under the dialog must hold five pages.
        assertEquals(5, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.footer_btn_download_catalog));

        // getLatestDialog returns the last dialog Robolectric recorded, which must be the startup
        // dialog, still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StartupDialog && dialog.isShowing());
        WebView page = (WebView) dialog.findViewById(R.id.dialogWebView);
        // The shadow keeps the last loadDataWithBaseURL call; a leftover "%s" would mean the
        // format placeholder in the HTML was never filled.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Welcome to Premset") && !html.contains("%s"));

        // Continue dismisses the dialog but keeps the activity running, unlike Back below.
        dialog.findViewById(R.id.continue_with_premset).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageCloseDialogDismissesIt() {
        start();
        StartupDialog dialog = (StartupDialog) ShadowDialog.getLatestDialog();
        WebView page = (WebView) dialog.findViewById(R.id.dialogWebView);
        ((StartupDialog) shadowOf(page).getJavascriptInterface("Android")).closeDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backInStartupDialogFinishesActivity() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A single ACTION_DOWN back key must both dismiss the dialog and finish the activity.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
