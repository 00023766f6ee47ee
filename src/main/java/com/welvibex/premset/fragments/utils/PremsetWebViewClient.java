/*
 * Intercepts every link a WebView tries to follow and turns custom URL schemes into app actions.
 * "pdf:" plus a database document id opens that document's PDF from local storage or starts its
 * download. "pdffile:" plus a name hands an asset file to a background task. "section:" plus an
 * index switches the title bar tab and notifies the hosting activity. The constructor's Context is
 * used for dialogs and strings, and for sections it is cast to the activity, so tab switching
 * needs an activity there.
 */
package com.welvibex.premset.fragments.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.R;
import com.welvibex.premset.common.Log;
import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.database.DatabaseManager;
import com.welvibex.premset.fragments.TitleBarFragment;
import com.welvibex.premset.model.MyDocument;
import com.welvibex.premset.webservice.tasks.OpenAssetDocumentTask;
import com.welvibex.premset.webservice.tasks.WebViewFileDownloadTask;

import java.io.File;

public class PremsetWebViewClient extends WebViewClient {

    /**
     * Appended to a document's file id to form its local file name, e.g. file id 42 becomes
     * "42.pdf" inside the PDF directory.
     */
    private static final String PDF_FILE_SUFIX = ".pdf";
    private static final String PREFIX_PDF = "pdf:";
    private static final String PREFIX_PDF_FILE = "pdffile:";
    private static final String PREFIX_SECTION = "section:";

    private View rootView;
    private Context context;

    public PremsetWebViewClient(Context context) {
        this.context = context;
    }

    public PremsetWebViewClient(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
    }

    /**
     * Each branch, and any URL without a known prefix, returns true, so the WebView never loads a
     * link itself and links with other prefixes are simply dropped.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (url.startsWith(PREFIX_PDF)) {
            // open pdf document. Document is fetched from database using id
            // given in url
            String docIdStr = url.substring(PREFIX_PDF.length());

            DatabaseManager db = DatabaseManager.getInstance();
            // The text after the prefix must be a decimal integer; "pdf:abc" makes Integer.valueOf
            // throw NumberFormatException, which is not caught here.
            MyDocument doc = db.getDocument(Integer.valueOf(docIdStr));

            // When the id has no record, the alert text depends only on network state, and the
            // method returns before any file path is built.
            if (doc == null) {
                if (!PremsetApplication.getInstance().isNetworkAvailable()) {
                    PremsetUtils.showAlertDialog(context,
                            context.getString(R.string.cannot_download_file_inactive_connection),
                            context.getString(R.string.cannot_download_file_add_document));
                } else {
                    PremsetUtils.showAlertDialog(context,
                            context.getString(R.string.cannot_download_file),
                            context.getString(R.string.cannot_download_file_check_your_connection));
                }
                return true;
            }

            File f = new File(PremsetUtils.getPdfFileDirectory(), doc.getFileId() + PDF_FILE_SUFIX);

            // Whether the PDF is available locally is decided by the file existing on disk, not by
            // the document's stored download state.
            if (!f.exists()) {
                // if document is not downloaded, download file
                if (PremsetApplication.getInstance().isNetworkAvailable()) {
                    new WebViewFileDownloadTask(doc).execute();
                } else {
                    PremsetUtils.showAlertDialog(context,
                            context.getString(R.string.cannot_download_file_inactive_connection),
                            context.getString(R.string.cannot_download_file_add_document));
                }
            } else {
                PremsetUtils.openPdfFile(context, f);
            }

            // Logged in all three outcomes, including when a download was only just started or an
            // alert was shown.
            Log.d(getClass(), "Open file: " + f.getAbsolutePath());

        } else if (url.startsWith(PREFIX_PDF_FILE)) {
            // open pdf file from assets in android. Filename is given in url
            String fileName = url.substring(PREFIX_PDF_FILE.length());
            new OpenAssetDocumentTask(fileName).execute();

        } else if (url.startsWith(PREFIX_SECTION)) {
            // change section tab
            int sectionIndex = Integer.valueOf(url.substring(PREFIX_SECTION
                    .length()));

            try {
                // Both casts assume the context is a FragmentActivity that implements OnChangeTab;
                // if either cast fails, the error is logged instead of crashing. The title bar tab
                // is selected first, so it already matches when the activity is told about the
                // change.
                TitleBarFragment.OnChangeTab oct = (TitleBarFragment.OnChangeTab) context;
                TitleBarFragment fr = (TitleBarFragment) ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.premsetTitleBar);
                fr.selectTab(sectionIndex);
                oct.onChangeTab(sectionIndex);
            } catch (ClassCastException e) {
                Log.e(getClass(),
                        "Context should implement OnChangeTab interface!", e);
            }

        }
        return true;
    }
}
