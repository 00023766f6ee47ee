package com.welvibex.premset.webservice.tasks;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.common.Log;
import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.dialogs.DownloadingDialog;
import com.welvibex.premset.model.MyDocument;

import java.io.File;

/**
 * Class for download designed to download the file from WebView interface.
 */
public class WebViewFileDownloadTask extends FileDownloaderBaseTask {

    private static final String PDF_EXTENSION = ".pdf";

    private Integer totalSize = null;

    public WebViewFileDownloadTask(int fileId) {
        // Filling only ID of file, we do not know the size.
        super(fileId, fileId + PDF_EXTENSION);

        if (PremsetApplication.getInstance().isShowDownloadDialog())
            throw new IllegalStateException("Another task is running.");
    }

    public WebViewFileDownloadTask(int fileId, int fileSize) {
        // Filling ID of file and size.
        super(fileId, fileId + PDF_EXTENSION);
        totalSize = fileSize;

        if (PremsetApplication.getInstance().isShowDownloadDialog())
            throw new IllegalStateException("Another task is running.");
    }

    public WebViewFileDownloadTask(MyDocument bean) {
        // Filling ID of file and size.
        super(bean.getFileId(), bean.getFileId() + PDF_EXTENSION);
        totalSize = (int) bean.getFileSize();

        if (PremsetApplication.getInstance().isShowDownloadDialog())
            throw new IllegalStateException("Another task is running.");
    }

    @Override
    public void onPreExecuteDownload() {
        initDialogIfNeeded();
    }

    /**
     * Progress update. If we do not have the file size, ignore the update.
     */
    @Override
    public void onUpdateProgressDownload(long downloadedBytes) {
        if (totalSize != null && totalSize != 0) {
            if (initDialogIfNeeded()) {
                PremsetApplication.getInstance().getMainActivity().getDownloadingDialog()
                        .setProgress((int) (downloadedBytes * 100 / totalSize));
            }
        }
    }

    @Override
    public void onPostExecuteDownload(final File result) {
        PremsetApplication.getInstance().setShowDownloadDialog(false);
        if (PremsetApplication.getInstance().getMainActivity() != null) {
            PremsetApplication.getInstance().getMainActivity().setDownloadingDialog(null);
            if (result != null) {
                PremsetUtils.openPdfFile(PremsetApplication.getInstance().getMainActivity(), result);
            } else {
                Log.w(getClass(), "File cannot be downloaded.");
            }
        }
    }

    /**
     * Initialize dialog if possible.
     * 
     * @return <code>true</code> if dialog is ready to use (does not depend on
     *         initializing it now)
     */
    private boolean initDialogIfNeeded() {
        if (PremsetApplication.getInstance().getMainActivity() == null) {
            return false;
        }

        if (PremsetApplication.getInstance().getMainActivity().getDownloadingDialog() == null) {
            PremsetApplication.getInstance().getMainActivity()
                    .setDownloadingDialog(new DownloadingDialog(PremsetApplication.getInstance().getMainActivity()));
        }

        return true;
    }

}
