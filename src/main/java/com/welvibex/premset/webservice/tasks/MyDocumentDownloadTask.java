/*
 * Binds a FileDownloaderBaseTask download to a MyDocument. It refuses to start without a network
 * and moves the document through DOWNLOADING to DOWNLOADED or NOT_DOWNLOADED. It drives the
 * progress view in MyDocumentsViewController and stores the document through DatabaseManager when
 * the task finishes.
 */
package com.welvibex.premset.webservice.tasks;

import android.content.Context;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.R;
import com.welvibex.premset.common.Log;
import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.database.DatabaseManager;
import com.welvibex.premset.fragments.controllers.MyDocumentsViewController;
import com.welvibex.premset.model.MyDocument;

import java.io.File;

public class MyDocumentDownloadTask extends FileDownloaderBaseTask {
	/**
	 * Either of the first two flags stops a finished download from being opened; the third hides
	 * the download-all control when this task ends.
	 */
	private boolean isDownloadAll;
	private boolean isShare;
	private boolean isLastOne;
	
	private MyDocument bean;
	private Context context;

	public MyDocumentDownloadTask(Context context, MyDocument bean, boolean isDownloadAll, boolean isShare, boolean isLastOne) {
		super(bean.getFileId(), bean.getFileName());
		this.bean = bean;
		this.context = context;
		this.isDownloadAll = isDownloadAll;
		this.isShare = isShare;
		this.isLastOne = isLastOne;
	}
	/**
	 * Leaves all three flags false, so a successful download is opened as a PDF and download-all
	 * is not hidden.
	 */
	public MyDocumentDownloadTask(Context context, MyDocument bean) {
		super(bean.getFileId(), bean.getFileName());
		this.bean = bean;
		this.context = context;
	}

	@Override
	public void onPreExecuteDownload() {
		if (!PremsetApplication.getInstance().isNetworkAvailable()) {
			PremsetUtils.showAlertDialog(
					context,
					context.getString(R.string.cannot_download_file),
					context.getString(R.string.cannot_download_file_check_your_connection));
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the document's
			// state is not changed and it is not saved here.
			cancel(true);
			return;
		}
		bean.setDownloadState(MyDocument.DownloadState.DOWNLOADING);
		MyDocumentsViewController.setupMyDocumentsDownloadProgressView(bean);
	}

	@Override
	public void onUpdateProgressDownload(final long size) {
		// The size shown counts bytes of the raw SOAP response written to the temp file, and it is
		// compared with the document's file size.
		Log.v(getClass(), "Download status: " + size + " / " + bean.getFileSize());
		bean.setDownloadProgress(size);
		MyDocumentsViewController.updateMyDocumentsDownloadProgressView(bean);
	}

	@Override
	public void onPostExecuteDownload(File file) {
		if (file != null) {
			bean.setDownloadState(MyDocument.DownloadState.DOWNLOADED);
			MyDocumentsViewController.endMyDocumentsDownloadProgressView(bean);
			if (!isDownloadAll && !isShare) {
				PremsetUtils.openPdfFile(PremsetApplication.getInstance()
						.getMainActivity(), file);
			}
		} else {
			bean.setDownloadState(MyDocument.DownloadState.NOT_DOWNLOADED);
			MyDocumentsViewController.endMyDocumentsDownloadProgressView(bean);
			PremsetUtils.showAlertDialog(
					context,
					context.getString(R.string.cannot_download_file),
					context.getString(R.string.cannot_download_file_check_your_connection));
		}
		Log.d(getClass(), "Ended downloading file with result: "
				+ bean.getDownloadState().toString());
		// Runs after success and failure alike.
		if (isLastOne) {
			MyDocumentsViewController.hideDownloadAll();
		}
		DatabaseManager.getInstance().saveDocument(bean);
	}
}
