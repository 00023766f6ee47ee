/*
 * Fetches the user's document list from a SOAP service in pages of 99, sending the running count
 * of parsed documents as the range start. Each response is narrowed to its envelope by
 * PureSoapInputStream and parsed by one shared MyDocumentsListParser. Paging stops when the parser
 * reports no update or when the count is no longer a whole number of pages. On success the
 * parser's documents and document types go to the UpdateController on the UI thread; otherwise a
 * toast is shown.
 */
package com.welvibex.premset.webservice.tasks;

import android.os.AsyncTask;

import com.welvibex.premset.R;
import com.welvibex.premset.common.Log;
import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.model.DocType;
import com.welvibex.premset.model.MyDocument;
import com.welvibex.premset.webservice.controllers.UpdateController;
import com.welvibex.premset.webservice.parsers.MyDocumentsListParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class UpdateMyDocumentsListTask extends AsyncTask<Void, Void, Boolean> {
	private static final int rangeMax = 99;
	private static final String TAG = UpdateMyDocumentsListTask.class.getSimpleName();

	private UpdateController callback;
	private MyDocumentsListParser parser;

	private int rangeFrom = 0;
	/**
	 * Request values in order: scope, range id, range start and page size; index 2 is replaced
	 * before each request.
	 */
	private Object[] requestArgs;

	public UpdateMyDocumentsListTask(UpdateController callback) {
		parser = new MyDocumentsListParser();
		this.callback = callback;
		requestArgs = new Object[]{PremsetUtils.getRequestScope(),PremsetUtils.getString(R.string.soapDocumentsListRangeId) , rangeFrom, rangeMax };
	}

	@Override
	protected Boolean doInBackground(final Void... params) {
		HttpURLConnection urlConnection = null;
		Boolean success = true;

		while (!parser.isNoUpdate() && success) {
			try {
				URL docUrl = new URL(UPDATE_DOCUMENTS_WS_URL);
				urlConnection = (HttpURLConnection) docUrl.openConnection();
				// The count picks the case: 0 or 99 sends a request for the next page, while 150
				// means the last page was short, so the loop ends with success.
				requestArgs[2] = parser.getUpdatedDocuments();
				if (((int) requestArgs[2] % rangeMax) == 0) {
					PremsetUtils.sendRequest(TAG,
							urlConnection, R.string.soapDocumentsList,
							requestArgs);
					if (urlConnection.getResponseCode() >= 400) {
						Log.e(TAG, "Cannot do update.");
						success = false;
						return success;
					}
					final InputStream in = new PureSoapInputStream(urlConnection.getInputStream());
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
					// The same parser handles every page, so its state is what the loop condition,
					// the range start and onPostExecute read.
					xmlReader.setContentHandler(parser);
					xmlReader.parse(new InputSource(in));
				} else {
					Log.i(TAG, "Update compleated.");
					success = true;
					break;
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, "MalformedURLException", e);
				success = false;
				return success;
			} catch (IOException e) {
				Log.e(TAG, "IOException", e);
				success = false;
				return success;
			} catch (SAXException e) {
				Log.e(TAG, "SAXException", e);
				success = false;
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "ParserConfigurationException", e);
				success = false;
				return success;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			Map<Integer, MyDocument> data = parser.getDocuments();
			Set<DocType> docTypes = parser.getDocumentTypes();
			callback.processUpdate(data, docTypes);
		} else {
			PremsetUtils.showToast("Cannot do update.");
		}
	}

	private static final String UPDATE_DOCUMENTS_WS_URL = "http://docs-service.example/bsl-fo-service/DocumentServiceV001";
}
