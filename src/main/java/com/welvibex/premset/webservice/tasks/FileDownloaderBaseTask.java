/*
 * Downloads one file from a SOAP web service by its id on a background thread. The raw response is
 * first streamed into a ".tmp" file beside the target, publishing the running byte count, and is
 * then SAX-parsed by a FileSoapParser that is given the target File. The temp file is removed
 * after parsing, and any error returns null and deletes the target. Subclasses supply the three
 * abstract hooks, and the AsyncTask UI-thread callbacks forward to them.
 */
package com.welvibex.premset.webservice.tasks;

import android.os.AsyncTask;

import com.welvibex.premset.R;
import com.welvibex.premset.common.Log;
import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.webservice.parsers.FileSoapParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class FileDownloaderBaseTask extends AsyncTask<String, Long, File> {
	private final String TAG = FileDownloaderBaseTask.class.getSimpleName();
	private int fileId;
	private String fileName;
	private String tmpFileName;
	
	protected FileDownloaderBaseTask(int fileId, String fileName) {
		this.fileName = fileName;
		// For a fileName of "a.pdf" the temp name is "a.pdf.tmp"; both are placed in the PDF file
		// directory.
		this.tmpFileName = fileName.concat(".tmp");
		this.fileId = fileId;
	}

	@Override
	protected void onPreExecute() {
		onPreExecuteDownload();
	}

	@Override
	protected File doInBackground(String... params) {
		Log.d(getClass(), "doInBackground() entry");
		HttpURLConnection urlConnection = null;
		File file = null;

		try {
			URL docUrl = new URL(DOWNLOAD_FILE_WS_URL);
			urlConnection = (HttpURLConnection) docUrl.openConnection();
			
			PremsetUtils.sendRequest(TAG,
					urlConnection, R.string.soapFileDownload, fileId);
			// An error status ends the task with null before the body is read; the outer finally
			// still disconnects.
			if (urlConnection.getResponseCode() >= 400) {
				Log.e(getClass(), "Cannot download file.");
				return null;
			}
			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream());
			// Null here means the task was cancelled or writing the temp file failed.
			File tmpFile = storeInTmpFile(in);
			if (tmpFile == null) {
				return null;
			}
			try {
				InputStream tmpIn = new BufferedInputStream(
						new FileInputStream(tmpFile));
				// Assigned before parsing so the catch below can delete a target the parser had
				// begun to write.
				file = new File(PremsetUtils.getPdfFileDirectory(),
						fileName);
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				saxPF.setNamespaceAware(true);
		        SAXParser saxP = saxPF.newSAXParser();
		        XMLReader xmlReader = saxP.getXMLReader();
		        // do not resolve external entities, if the parser allows to turn them off
		        try {
		        	xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        	xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        } catch (SAXException ignored) {
		        }

		        FileSoapParser myXMLHandler = new FileSoapParser(file);

		        xmlReader.setContentHandler(myXMLHandler);

		        xmlReader.parse(new InputSource(tmpIn));
			} finally {
				// Runs whether parsing succeeds or throws, so the temp file does not outlive the
				// attempt.
				tmpFile.delete();
			}
		} catch (IOException | SAXException | ParserConfigurationException e) {
			Log.e(getClass(), "Error occured while downloding:", e);
			// a partly written file would be opened as downloaded next time
			if (file != null) {
				file.delete();
			}
			return null;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return file;
	}

	@Override
	protected void onProgressUpdate(final Long... values) {
		// Each publishProgress call passes a single value, so only the first is read.
		onUpdateProgressDownload(values[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		onPostExecuteDownload(file);
	}

	@Override
	protected void onCancelled(File result) {
		Log.v(getClass(), "onCancelled");
	}
	
	/**
	 * Copies the response in 4096-byte chunks and publishes the cumulative count before each
	 * write, so reads of 4096 and then 1000 bytes publish 4096 and then 5096. Cancellation is
	 * checked after each read and returns null, and the finally block closes the output on every
	 * path.
	 */
	private File storeInTmpFile(InputStream in) {
		File file = null;
		try {
			file = buildTempFile();
			byte[] data = new byte[4096];
			long total = 0;
			int count = 0;
			OutputStream out = new FileOutputStream(file);
			try {
				while ((count = in.read(data)) != -1) {
					if (isCancelled()) {
						in.close();
						Log.d(getClass(), "Cancelled downloading file.");
						return null;
					}
					total += count;
					publishProgress(total);
					out.write(data, 0, count);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(getClass(), "IOException", e);
			file = null;
		}
		return file;
	}
	
	/**
	 * An existing temp file is reused; opening a FileOutputStream on it truncates the old content.
	 */
	private File buildTempFile() throws IOException {
		File fileDirectory = PremsetUtils.getPdfFileDirectory();
		File documentFile = new File(fileDirectory, tmpFileName);
		if (!documentFile.exists()) {
			documentFile.createNewFile();
		}
		return documentFile;
	}
	
	public abstract void onPreExecuteDownload();
	public abstract void onUpdateProgressDownload(long size);
	public abstract void onPostExecuteDownload(File file);
	/**
	 * Resolved once, when the class is initialised, from a string resource.
	 */
	private static final String DOWNLOAD_FILE_WS_URL = PremsetUtils
			.getUrl(R.string.urlSuffixBinarydataUrl);
}
