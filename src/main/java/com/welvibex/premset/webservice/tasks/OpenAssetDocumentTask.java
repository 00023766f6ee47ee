/*
 * Opens a PDF bundled in the app assets under "documents", copying it into the PDF file directory
 * on first use and reusing that copy afterwards. A downloading dialog is attached to the main
 * activity before the copy and detached afterwards. The application's show-download-dialog flag is
 * cleared when the task ends.
 */
package com.welvibex.premset.webservice.tasks;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.common.Log;
import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.dialogs.DownloadingDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class OpenAssetDocumentTask extends AsyncTask<String, Long, File> {
	private static String DOCUMENTS_ASSETS_DIR = "documents";
	private String fileName;

	public OpenAssetDocumentTask(String fileName) {
		this.fileName = fileName;
		// Construction fails while the application flag reports that a download dialog is showing.
		if (PremsetApplication.getInstance().isShowDownloadDialog()) {
			throw new IllegalStateException("Another task is running.");
		}
	}

	@Override
	protected void onPreExecute() {
		// The result is ignored; no dialog is created if there is no main activity.
		initDialogIfNeeded();
	}

	@Override
	protected File doInBackground(String... params) {
		File file = new File(PremsetUtils.getPdfFileDirectory(), fileName);
		// An existing copy is returned as is, without comparing it to the asset.
		if (file.exists()) {
			return file;
		}

		AssetManager assetManager = PremsetApplication.getInstance()
				.getAssets();
		try (InputStream in = assetManager.open(DOCUMENTS_ASSETS_DIR + "/"
					+ fileName);
				OutputStream out = new BufferedOutputStream(
					new FileOutputStream(file))) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			return file;
		} catch (Exception e) {
			Log.e(getClass(), e.getMessage(), e);
			// Removes a partial copy, since the exists check above would otherwise return it next
			// time.
			file.delete();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File result) {
		// Cleared even when no main activity is present to show the result.
		PremsetApplication.getInstance().setShowDownloadDialog(false);
		if (PremsetApplication.getInstance().getMainActivity() != null) {
			PremsetApplication.getInstance().getMainActivity()
					.setDownloadingDialog(null);
			if (result != null) {
				PremsetUtils.openPdfFile(PremsetApplication.getInstance()
						.getMainActivity(), result);
				Log.d(getClass(), "Open file: " + result.getAbsolutePath());
			} else {
				Log.w(getClass(), "File cannot be opened.");
			}
		}
	}

	private boolean initDialogIfNeeded() {
		if (PremsetApplication.getInstance().getMainActivity() != null) {
			if (PremsetApplication.getInstance().getMainActivity()
					.getDownloadingDialog() == null) {
				PremsetApplication
						.getInstance()
						.getMainActivity()
						.setDownloadingDialog(
								new DownloadingDialog(PremsetApplication
										.getInstance().getMainActivity()));
			}
			return true;
		}

		return false;
	}
}
