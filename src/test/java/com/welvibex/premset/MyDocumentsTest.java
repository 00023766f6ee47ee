/*
 * Exercises the My documents sliding panel: its list, the filter dialog, download and open on a
 * tap, the download-all bar, share mode and a rotation, all on the documents the first update
 * stores. Helpers read titles from the adapter, force a layout so row views exist, and read stored
 * state back through DatabaseManager. Downloads run off the main thread, so each test waits on the
 * stored downloaded flag before it checks icons, files or intents.
 */
package com.welvibex.premset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.database.DatabaseManager;
import com.welvibex.premset.model.MyDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The My documents panel, its filter, downloads, sharing, and a rotation. */
public class MyDocumentsTest extends PremsetAppBase {

    /**
     * Looked up on every call, because the rotation test replaces the activity field and the list
     * with it.
     */
    private ListView list() {
        return (ListView) activity.findViewById(R.id.myDocumentList);
    }

    private List<String> titles() {
        // Titles are read in adapter order, so an index in this list is the adapter position that
        // tap and row use.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            titles.add(((MyDocument) list().getAdapter().getItem(i)).getDocTitle());
        }
        return titles;
    }

    /** The row on screen of the document titled so. */
    private View row(String title) {
        // Pending main-thread work runs first so the adapter holds the latest data before the
        // layout pass.
        idle();
        // A ListView has no child views until it is measured and laid out; getChildAt below then
        // uses the adapter index as child index, which matches only while the list is unscrolled
        // and the row falls inside the 2000-pixel height.
        list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 480, 2000);
        return list().getChildAt(titles().indexOf(title));
    }

    private void tap(String title) {
        int position = titles().indexOf(title);
        // The same index is passed as both position and row id.
        list().performItemClick(row(title), position, position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private MyDocument stored(int docId) {
        return DatabaseManager.getInstance().getDocument(docId, false);
    }

    private int shownIcon(String title) {
        ImageView icon = (ImageView) row(title).findViewById(R.id.myDocumentsStatusImage);
        // getCreatedFromResId gives the drawable resource the icon was built from, so the test
        // compares resource ids rather than pixels.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForDownloaded(int docId) {
        // The download runs on its own thread; waitFor keeps the main looper turning so the
        // results it posts there are delivered.
        waitFor(() -> stored(docId).isDownloaded());
    }

    @Test
    public void panelListsDocumentsByTitleAndCloses() {
        start();
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        // settle draws frames while the clock moves, so the panel's slide has finished before
        // isExpanded is read.
        click(R.id.footer_btn_my_documents);
        settle();
        assertTrue(panel.isExpanded());
        // The rows come out sorted by title, and the catalogue is not among them, as in the update
        // test.
        assertEquals(List.of("Architecture guide", "Premset brochure", "Premset leaflet",
                "Premset technical guide", "Premset tender text"), titles());
        View row = row("Premset brochure");
        // The reference line joins the type name with the reference PMSED311003EN stored for
        // document 1003.
        assertEquals("Brochure Ref: PMSED311003EN", ((TextView) row.findViewById(R.id.myDocumentsRefTextView)).getText());
        assertEquals("02-04-2014", ((TextView) row.findViewById(R.id.myDocumentsDateTextView)).getText());
        // The expected label is built with the app's own converter from the 158 bytes stored, so
        // the test does not fix the size format.
        assertEquals(PremsetUtils.convertSizeToString(158), ((TextView) row.findViewById(R.id.myDocumentsSizeTextView)).getText());
        assertEquals(R.drawable.ico_document_start_download, shownIcon("Premset brochure"));

        click(R.id.myDocumentsClose);
        settle();
        assertFalse(panel.isExpanded());
        click(R.id.footer_btn_my_documents);
        settle();
        // Back while the panel is open must collapse it and leave the activity running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(panel.isExpanded());
        assertFalse(activity.isFinishing());
    }

    /** Opens the filter dialog, picks the item and confirms; returns the labels it offered. */
    private List<String> filter(String label) {
        click(R.id.myDocumentsFilter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        List<String> labels = new ArrayList<>();
        // The labels come from the dialog's adapter in order; their index is the position clicked
        // below, and a label not offered gives -1.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            labels.add(items.getAdapter().getItem(i).toString());
        }
        // Picking an item only marks it; the filter is applied by the positive button.
        items.performItemClick(null, labels.indexOf(label), 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return labels;
    }

    @Test
    public void filterShowsOneTypeOrAll() {
        start();
        // All comes first, then the document types; Technical guide leaves the two documents of
        // that type.
        assertEquals(List.of("All", "Catalogue", "Leaflet", "Brochure", "Technical guide"), filter("Technical guide"));
        assertEquals(List.of("Architecture guide", "Premset technical guide"), titles());
        filter("All");
        assertEquals(5, titles().size());
    }

    @Test
    public void tapDownloadsThenOpensDocument() {
        start();
        // The first tap on a row not yet downloaded starts its download, and the document is
        // opened once it is stored.
        tap("Premset brochure");
        waitForDownloaded(1003);
        assertEquals(R.drawable.ico_document_downloaded, shownIcon("Premset brochure"));
        assertOpened(pdf("29255141.pdf"));
        // 158 is the size stored for document 1003, so the whole file was written.
        assertTrue(pdf("29255141.pdf").length() == 158);

        // A second tap on the downloaded row opens the file again.
        tap("Premset brochure");
        assertOpened(pdf("29255141.pdf"));
    }

    @Test
    public void failedDownloadShowsAlertAndKeepsNotDownloaded() {
        start();
        // With file 29255144 removed from the service, the download for the Architecture guide,
        // document 1006, fails.
        new File(serviceFolder, "29255144.pdf").delete();
        tap("Architecture guide");
        assertAlert(R.string.cannot_download_file);
        // The state falls back to NOT_DOWNLOADED, so the row offers the download again.
        assertEquals(MyDocument.DownloadState.NOT_DOWNLOADED, stored(1006).getDownloadState());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadAllDownloadsEveryDocumentThenHidesBar() {
        start();
        // The download-all bar shows while documents are left to download.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myDocumentsDownload_ll).getVisibility());
        click(R.id.myDocumentsDownloadAll);
        // These five ids are the listed documents; each is waited for in turn.
        for (int docId : new int[] {1002, 1003, 1004, 1005, 1006}) {
            waitForDownloaded(docId);
        }
        waitFor(() -> activity.findViewById(R.id.myDocumentsDownload_ll).getVisibility() == View.GONE);
        assertTrue(pdf("29255144.pdf").exists());
        // Download all stores the files without opening any of them.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareSendsSelectedDocuments() {
        start();
        // The first click enters share mode; the second tries to send with nothing selected, which
        // only shows a toast.
        click(R.id.myDocumentsShare);
        click(R.id.myDocumentsShare);
        assertEquals(activity.getString(R.string.share_selected_cannot_send_without_docs), ShadowToast.getTextOfLatestToast());

        // In share mode a tap on a document not yet stored downloads it before it can be selected.
        tap("Premset leaflet");
        waitForDownloaded(1002);
        tap("Premset brochure");
        waitForDownloaded(1003);
        // After the download, these two further taps must leave the brochure checked.
        tap("Premset brochure");
        tap("Premset brochure");
        assertTrue(((CheckBox) row("Premset brochure").findViewById(R.id.share_checkbox)).isChecked());
        assertEquals(View.VISIBLE, row("Premset brochure").findViewById(R.id.share_checkbox).getVisibility());
        // Two documents are selected: the leaflet of 157 bytes and the brochure of 158, so the
        // label shows 2 and the size of 315.
        assertEquals(activity.getString(R.string.share_slected_documents, 2, PremsetUtils.convertSizeToString(157 + 158)),
                text(R.id.myDocumentsShareSelectedTextView));

        // With a selection, the share button sends: a chooser wrapping SEND_MULTIPLE with one file
        // URI per selected document, leaflet first, and share mode ends so the button reads share
        // again.
        click(R.id.myDocumentsShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(List.of(Uri.fromFile(pdf("29255140.pdf")), Uri.fromFile(pdf("29255141.pdf"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.share), text(R.id.myDocumentsShare));
    }

    @Test
    public void shareModeShowsTitleAndCloseLeavesIt() {
        start();
        click(R.id.myDocumentsShare);
        // Share mode changes the button to share_send, swaps the panel title and hides the filter
        // button.
        assertEquals(activity.getString(R.string.share_send), text(R.id.myDocumentsShare));
        assertEquals(activity.getString(R.string.share_title), text(R.id.myDocumentsTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.myDocumentsFilter).getVisibility());
        // Close leaves share mode and brings back the filter button.
        click(R.id.myDocumentsClose);
        assertEquals(activity.getString(R.string.share), text(R.id.myDocumentsShare));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myDocumentsFilter).getVisibility());
    }

    @Test
    public void rotationKeepsDialogFilterAndShareSelection() {
        start();
        // recreate destroys the activity and builds a new one, as a rotation does, so the field
        // must be read again.
        controller.recreate();
        activity = controller.get();
        // The startup dialog survives the first recreation; it is dismissed so the later check
        // sees whether it comes back.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Filter, share mode and a selected downloaded document are all set before the second
        // recreation.
        filter("Leaflet");
        click(R.id.myDocumentsShare);
        tap("Premset leaflet");
        waitForDownloaded(1002);
        controller.recreate();
        activity = controller.get();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("Premset leaflet"), titles());
        assertEquals(activity.getString(R.string.share_send), text(R.id.myDocumentsShare));
        assertTrue(((CheckBox) row("Premset leaflet").findViewById(R.id.share_checkbox)).isChecked());
        assertEquals(activity.getString(R.string.share_slected_documents, 1, PremsetUtils.convertSizeToString(157)),
                text(R.id.myDocumentsShareSelectedTextView));
        click(R.id.myDocumentsFilter);
        // Position 2 is Leaflet in All, Catalogue, Leaflet, Brochure, Technical guide, so the
        // reopened dialog shows the kept filter checked.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }
}
