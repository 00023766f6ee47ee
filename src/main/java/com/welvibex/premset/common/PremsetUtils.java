package com.welvibex.premset.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.R;
import com.welvibex.premset.webservice.tasks.WebViewFileDownloadTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PremsetUtils {
	
	public static final String PDF_EXTENSION = ".pdf";
	
	/**
	 * Every static field below reads resources at class load, so the application instance must
	 * already exist the first time this class is touched.
	 */
	private static final Context appCtx = PremsetApplication.getInstance();
	
	public static final String premsetPdfDir = 
			TextUtils.concat(appCtx.getString(R.string.externalRootDirectory), 
					appCtx.getString(R.string.pdfDirectory)).toString();
	
	public static final String premsetVideoDir = 
			TextUtils.concat(appCtx.getString(R.string.externalRootDirectory), 
					appCtx.getString(R.string.videoDirectory)).toString();
	
	public static final String SIZE_B = "B";
	public static final String SIZE_KB = "kB";
	public static final String SIZE_MB = "MB";
	public static final String SIZE_GB = "GB";
	
	private static final String[] SIZES = { SIZE_B, SIZE_KB, SIZE_MB, SIZE_GB };
	
	/** The soap brand. */
	private static final String soapBrand = appCtx.getString(R.string.soapBrand);
	
	/** The soap country. */
	private static final String soapCountry = appCtx.getString(R.string.soapCountry);
	
	/** The soap iso country. */
	private static final String soapIsoCountry = appCtx.getString(R.string.soapIsoCountry);
	
	/** The soap iso language. */
	private static final String soapIsoLanguage = appCtx.getString(R.string.soapIsoLanguage);
	
	/** The soap scope. */
	private static final String soapScope = appCtx.getString(R.string.soapScopeNLocale,
			soapBrand,
			soapCountry,
			soapIsoCountry,
			soapIsoLanguage);
	
	/** The url prefix. */
	private static final String urlPrefix = appCtx.getString(R.string.urlPrefix);
	
	private static AlertDialog alertbox;

	/**
	 * Convert size to string.
	 *
	 * @param size the size
	 * @return the string
	 */
	public static String convertSizeToString(long size) {
		
		double fileSize = size;
		
		int d = 0;
		// The loop steps up a unit once the value passes 1000 but divides by 1024, so 1010 bytes
		// gives "0.99 kB" and 1,500,000 bytes gives 1464.84 kB, then "1.43 MB".
		while (fileSize > 1000.0) {
			fileSize /= 1024.0;
			d++;
		}
		return String.format("%.2f %s", fileSize, SIZES[d]);
	}
	
	/**
	 * Convert date to string.
	 *
	 * @param date the date
	 * @param format format string date.
	 * @return the string
	 */
	public static String convertDateToString(Date date, String format) {
		
		// A null date gives an empty string. A new formatter is built on each call, so no instance
		// is shared between threads.
		return date == null ? "" : new SimpleDateFormat(format).format(date);
	}
	
	/**
	 * Gets the file directory.
	 *
	 * @return the download file directory
	 */
	public static File getPdfFileDirectory() {
		File fileDirectory = new File(PremsetApplication.getInstance().getExternalFilesDir(null), premsetPdfDir);
		// The directory is created on first use under the app's external files directory.
		if(!fileDirectory.exists()){
			fileDirectory.mkdirs();
		}
		return fileDirectory;
	}
	
	/**
	 * Gets the file directory.
	 *
	 * @return the download file directory
	 */
	public static File getVideoFileDirectory() {
		File fileDirectory = new File(PremsetApplication.getInstance().getExternalFilesDir(null), premsetVideoDir);
		if(!fileDirectory.exists()){
			fileDirectory.mkdirs();
		}
		return fileDirectory;
	}
	
	/**
	 * Send request.
	 *
	 * @param TAG the tag
	 * @param urlConnection the url connection
	 * @param soapReq the soap req
	 * @param soapArgs the soap args
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static void sendRequest(String TAG, HttpURLConnection urlConnection, int soapReq, Object ... soapArgs) throws IOException {
		
		Log.v(TAG, "sendRequest() entry");
		
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);
		
		// Chunk length 0 asks for the default chunk size; this has to be set before the output
		// stream is opened.
		urlConnection.setChunkedStreamingMode(0);
		// Setting the connections properties
		urlConnection.setRequestProperty(appCtx.getString(R.string.connexionProperties), appCtx.getString(R.string.connexionPropertiesValue));
		urlConnection.setRequestProperty(appCtx.getString(R.string.contentTypeProperties), 
				appCtx.getString(R.string.contentTypePropertiesValue));
		
		// Setting the body of the request.
		String request = appCtx.getString(soapReq, soapArgs);
		Log.d(TAG, "REQUEST FOR FILE: " + request);
		byte[] soapContentByte = request.getBytes();
		// The length is counted in encoded bytes, not characters, so non-ASCII text in the request
		// still matches the body sent.
		int contentLength = soapContentByte.length;
		urlConnection.setRequestProperty(appCtx.getString(R.string.contentLengthProperties), 
				String.valueOf(contentLength));

		// Getting the connection outputStream
		OutputStream output = new BufferedOutputStream(urlConnection.getOutputStream());
		try {
			output.write(soapContentByte);
			output.flush();
		} finally {
			output.close();
		}
		// Reading the response code completes the request and waits for the server's status line.
		Log.d(TAG, "RESPONSE CODE :" + urlConnection.getResponseCode());
	}
	
	/**
	 * Gets the request scope.
	 *
	 * @return the request scope
	 */
	public static String getRequestScope(){
		// Built once from four resource values when the class loads.
		return soapScope;
	}
	
	/**
	 * Make a shortcut to display Toast message
	 * @param msg
	 */
	public static void showToast(String msg){
		Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Show an alertDialog with a "simple" button (-> close the popup without action).
	 */
	public static void showAlertDialog(Context ctx, String title, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                alertbox = null;
			}
		});	
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setCancelable(true);
		// the back key and a touch outside dismiss the alert too
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				alertbox = null;
			}
		});
		// Only one alert is shown at a time, and a call made while it is open is dropped. Both the
		// OK button and the dismiss listener clear the field, so the next call can show a new
		// alert.
		if (alertbox == null) {
			alertbox = builder.create();
			alertbox.show();
		}
	}
	
	/**
	 * Gets the url.
	 * 
	 * @param urlSuffixResource
	 * @return
	 */
	public static String getUrl(final int urlSuffixResource){
		return new StringBuilder(urlPrefix)
						.append(appCtx.getString(urlSuffixResource))
						.toString();
	}


	/**
	 * Open pdf file.
	 *
	 * @param context the context
	 * @param file the file
	 */
	public static void openPdfFile(final Context context, File file) {
		Intent objIntent = new Intent(Intent.ACTION_VIEW);
		objIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
		// NO_HISTORY keeps the viewer off the back stack once the user leaves it.
		objIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(objIntent);		
	}
	
	/**
	 * Download and open pdf file.
	 *
	 * @param context the context
	 * @param fileId the file id
	 */
	public static void downloadIfNotExistsAndOpenPdfFile(final Context context,final int fileId){
		downloadIfNotExistsAndOpenPdfFile(context, fileId, null);
	}
	
	/**
	 * Download and open pdf file.
	 *
	 * @param context the context
	 * @param fileId the file id
	 * @param totalSize the total size
	 */
	public static void downloadIfNotExistsAndOpenPdfFile(final Context context,final int fileId, final Integer totalSize){
		File file = new File(getPdfFileDirectory(), 
				new StringBuilder(String.valueOf(fileId))
				.append(PDF_EXTENSION)
				.toString());
		// Any existing "<fileId>.pdf" file, e.g. "42.pdf", is opened as it is, with no check on
		// its size or content.
		if(file.exists()){
			PremsetUtils.openPdfFile(context, file);
		}else{
			if(PremsetApplication.getInstance().isNetworkAvailable()){
				WebViewFileDownloadTask task = new WebViewFileDownloadTask(fileId, totalSize);
				task.execute();					
			}else{
				// With no network and no local copy, the user only gets an alert and nothing is
				// downloaded.
				showAlertDialog(context, context.getString(R.string.cannot_download_file_inactive_connection), 
						context.getString(R.string.cannot_download_file_add_document));
			}
		}
	}
	
	/**
	 * Short cut method to get vars from strings.xml
	 * @param resource
	 * @return
	 */
	public static String getString(int resource){
		return PremsetApplication.getInstance().getString(resource);
	}
	
	/**
	 * Short cut method to get vars from strings.xml
	 * @param resource
	 * @return
	 */
	public static String getString(int resource, Object... args){
		return PremsetApplication.getInstance().getString(resource, args);
	}
}
