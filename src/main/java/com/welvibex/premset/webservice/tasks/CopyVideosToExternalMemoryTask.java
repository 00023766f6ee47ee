package com.welvibex.premset.webservice.tasks;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.common.Log;
import com.welvibex.premset.common.PremsetUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the videos bundled in the assets into the external video folder,
 * where the section pages play them. Videos already there are kept.
 */
public class CopyVideosToExternalMemoryTask extends AsyncTask<Void, Void, Void> {
	private static final String VIDEOS_ASSETS_DIR = "video";

	@Override
	protected Void doInBackground(Void... params) {
		AssetManager assetManager = PremsetApplication.getInstance().getAssets();
		try {
			// Each video is copied only if no file of that name is in the video folder yet, so a
			// run after a full copy writes nothing.
			for (String fileName : assetManager.list(VIDEOS_ASSETS_DIR)) {
				File file = new File(PremsetUtils.getVideoFileDirectory(), fileName);
				if (file.exists()) {
					continue;
				}
				try (InputStream in = assetManager.open(VIDEOS_ASSETS_DIR + "/" + fileName);
						OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} catch (IOException e) {
					// a partly copied video would be kept as copied
					file.delete();
					// Rethrowing ends the whole loop, so the videos after a failed one wait for
					// the next run; those already copied are skipped then.
					throw e;
				}
			}
		} catch (IOException e) {
			Log.e(getClass(), "Cannot copy the videos.", e);
		}
		return null;
	}
}
