/*
 * Tests the footer download buttons and the document links of a section page against the
 * DocumentServiceStub, each test starting from start() so the database and the first update are
 * done. A download is judged finished when a PDF view intent is started for the expected file, an
 * alert by its title, and the progress dialog through ShadowDialog.getLatestDialog.
 */
package com.welvibex.premset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebViewClient;

import com.welvibex.premset.dialogs.DownloadingDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The catalogue and leaflet buttons, and the document links of a page. */
public class DownloadsTest extends PremsetAppBase {

    @Test
    public void catalogueIsDownloadedBehindDialogThenOpened() throws IOException {
        start();
        activity.findViewById(R.id.footer_btn_download_catalog).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DownloadingDialog && dialog.isShowing());
        // assertOpened waits for the view intent, so by the next line the download has ended and
        // the dialog must already be dismissed.
        assertOpened(pdf("29255139.pdf"));
        assertFalse(dialog.isShowing());
        assertArrayEquals(Files.readAllBytes(new File(serviceFolder, "29255139.pdf").toPath()),
                Files.readAllBytes(pdf("29255139.pdf").toPath()));

        // a second press opens the file at once, with no request
        service.stop();
        activity.findViewById(R.id.footer_btn_download_catalog).performClick();
        assertOpened(pdf("29255139.pdf"));
    }

    @Test
    public void leafletMissingOnServiceIsNotOpened() throws IOException {
        start();
        // Deleting the service's copy makes the request for the leaflet fail; the test then
        // expects no viewer started and the application's download-dialog flag cleared.
        new File(serviceFolder, "29255140.pdf").delete();
        activity.findViewById(R.id.footer_btn_download_leaflet).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(PremsetApplication.getInstance().isShowDownloadDialog());
    }

    @Test
    public void offlineFooterButtonShowsAlert() {
        start();
        // With no active network info the connectivity check reports offline, so the click shows
        // the alert and no file is written.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.footer_btn_download_leaflet).performClick();
        assertAlert(R.string.cannot_download_file_inactive_connection);
        assertFalse(pdf("29255140.pdf").exists());

        // an alert closed with Back does not keep the next one from showing
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        // reset() clears the record of the latest alert, so the next assertion can only pass on an
        // alert made by the second click.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.footer_btn_download_leaflet).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void pageLinksOpenDocuments() {
        start();
        WebViewClient links = shadowOf(page(0)).getWebViewClient();
        // pdf: carries a document id; document 1003 is stored with file id 29255141, so the file
        // saved and opened is 29255141.pdf.
        assertTrue(links.shouldOverrideUrlLoading(page(0), "pdf:1003"));
        assertOpened(pdf("29255141.pdf"));
        assertTrue(pdf("29255141.pdf").exists());

        // pdffile: names the file itself; the non-zero length shows a file with content was
        // written into the PDF folder.
        links.shouldOverrideUrlLoading(page(0), "pdffile:premset_guide.pdf");
        assertOpened(pdf("premset_guide.pdf"));
        assertTrue(pdf("premset_guide.pdf").length() > 0);

        // 9999 is not an id in the stored list, so the link ends in the cannot_download_file
        // alert.
        links.shouldOverrideUrlLoading(page(0), "pdf:9999");
        assertAlert(R.string.cannot_download_file);
    }
}
