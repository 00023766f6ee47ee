/*
 * Downloads document changes from a SOAP web service in pages and hands them to an
 * UpdateController. doInBackground picks the since-date from the stored lastUpdate value, then
 * repeatedly sends requestArgs and feeds each response into one MyDocumentsParser, which collects
 * documents and doc types across all pages. The parser's running document count is both the next
 * offset and the stop signal. onPostExecute passes the collected results to the callback and
 * stores the date captured at construction as the new lastUpdate.
 */
package com.welvibex.premset.webservice.tasks;

import android.os.AsyncTask;

import com.welvibex.premset.R;
import com.welvibex.premset.common.Log;
import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.database.DatabaseManager;
import com.welvibex.premset.model.DocType;
import com.welvibex.premset.model.MyDocument;
import com.welvibex.premset.webservice.controllers.UpdateController;
import com.welvibex.premset.webservice.parsers.MyDocumentsParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class downloads the document updates from remote database.
 * 
 */
public class UpdateMyDocumentsTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = UpdateMyDocumentsTask.class.getSimpleName();

    private static final String dateFormat = "yyyy-MM-dd";

    private static final String LASTUPDATE_KEY = "lastUpdate";

    private static final String defaultDate = "2000-01-01";

    private static final String UPDATE_DOCUMENTS_WS_URL = "http://update-service.example/bsl-fo-service/IncrementalDocumentServiceImplService";

    /**
     * Page size; the loop treats a running total that is not a multiple of it as proof that the
     * last page came back short.
     */
    private static final int rangeMax = 99;

    private MyDocumentsParser parser;

    private int rangeFrom = 0;

    private UpdateController callback;

    /**
     * Positional SOAP arguments: index 1 is the since-date and index 2 is the offset, both
     * overwritten in doInBackground before each request.
     */
    private Object[] requestArgs = new Object[] { PremsetUtils.getRequestScope(), defaultDate, rangeFrom,
            rangeMax };

    private String today;

    public UpdateMyDocumentsTask(UpdateController callback) {
        // Captured when the task is built, so a run that crosses midnight still records the day it
        // started.
        today = (new SimpleDateFormat(dateFormat)).format(new Date());
        parser = new MyDocumentsParser();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result = true;
        String lastUpdateStr = DatabaseManager.getInstance().getValue(LASTUPDATE_KEY);
        // A missing value (null) or malformed value leaves the default date in place, so the
        // update still runs from that date.
        try {
            // only a valid date replaces the default one
            (new SimpleDateFormat(dateFormat)).parse(lastUpdateStr);
            requestArgs[1] = lastUpdateStr;
        } catch (ParseException | NullPointerException ex) {
            Log.e(getClass(), "Cannot parse date from metadata table!", ex);
        }
        HttpURLConnection conn = null;
        while (!parser.isNoUpdate()) {
            try {
                URL docUrl = new URL(UPDATE_DOCUMENTS_WS_URL);
                conn = (HttpURLConnection) docUrl.openConnection();
                // The offset is the number of documents parsed so far, 0 before the first request.
                requestArgs[2] = parser.getUpdatedDocuments();
                // Example: 0 or 198 documents give remainder 0, so another page is requested; 150
                // gives 51, so the update is complete.
                if ((Integer) requestArgs[2] % rangeMax != 0) {
                    result = true;
                    Log.i(TAG, "Update compleated.");
                    break;
                } else {
                    PremsetUtils.sendRequest(TAG, conn, R.string.soapDocumentsUpdate, requestArgs);

                    // A status below 400 is parsed as a response; anything else stops the loop and
                    // fails the whole update, discarding earlier pages.
                    if (conn.getResponseCode() < 400) {
                        InputStream responseStream = new PureSoapInputStream(conn.getInputStream());
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        SAXParser saxParser = factory.newSAXParser();
                        XMLReader xmlReader = saxParser.getXMLReader();
                        // do not resolve external entities, if the parser allows to turn them off
                        try {
                            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (SAXException ignored) {
                        }
                        // The same parser receives every page, so its counts and maps grow across
                        // iterations.
                        xmlReader.setContentHandler(parser);
                        xmlReader.parse(new InputSource(responseStream));
                    } else {
                        Log.e(TAG, "Cannot do update.");
                        result = false;
                        break;
                    }
                }
            } catch (MalformedURLException ex) {
                Log.e(TAG, "MalformedURLException", ex);
                result = false;
                break;
            } catch (IOException ex) {
                Log.e(TAG, "IOException", ex);
                result = false;
                break;
            } catch (SAXException ex) {
                Log.e(TAG, "SAXException", ex);
                result = false;
                break;
            } catch (ParserConfigurationException ex) {
                Log.e(TAG, "ParserConfigurationException", ex);
                result = false;
                break;
            } finally {
                // Runs on every break as well, so the connection opened at the top of each
                // iteration is always released.
                if (conn != null)
                    conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // Runs on the UI thread, and the date is saved only after the callback has received the
        // data, so a failed run leaves the previous lastUpdate in place.
        if (result) {
            Map<Integer, MyDocument> data = parser.getDocuments();
            Set<DocType> docTypes = parser.getDocumentTypes();
            callback.processUpdate(data, docTypes);
            // save the date
            DatabaseManager.getInstance().saveValue(LASTUPDATE_KEY, today);
        } else {
            PremsetUtils.showToast("Cannot do update.");
        }
    }
}
