/*
 * Wraps a SOAP response stream so an XML parser sees only the soap:Envelope element. Bulk reads
 * search each chunk for the opening tag and then for the closing tag. Bytes before the opening tag
 * are framed as an XML comment and bytes after the closing tag are overwritten with one. Once the
 * closing tag has been passed, every further read returns -1. The two flags only go from false to
 * true, so the stream moves through before, inside and after the envelope in that order.
 */
package com.welvibex.premset.webservice.tasks;

import com.welvibex.premset.common.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PureSoapInputStream extends FilterInputStream {
	private final String LOG_TAG = this.getClass().getSimpleName();
	private final String soapTagOpenString = "<soap:Envelope";
	private final String soapTagCloseString = "</soap:Envelope>";

	private byte[] soapTagOpen;
	private byte[] soapTagClose;
	/**
	 * Markers written over unwanted bytes; the end marker includes a newline, so both are four
	 * bytes long.
	 */
	private byte[] startComment;
	private byte[] endComment;

	private int superNbRead;
	/**
	 * Partial-match state is cleared at the start of each search, so a tag is found only when it
	 * lies wholly within the bytes of one read.
	 */
	private ArrayList<Byte> matchedBytes = new ArrayList<Byte>();

	private boolean isEnteredSoap = false;
	private boolean isExitSoap = false;
	
	protected PureSoapInputStream(InputStream in) {
		super(in);
		Log.d(LOG_TAG, "PureSoapInputStream constructor");
		try {
			soapTagOpen = soapTagOpenString.getBytes("UTF-8");
			soapTagClose = soapTagCloseString.getBytes("UTF-8");
			startComment = "<!--".getBytes("UTF-8");
			endComment = "-->\n".getBytes("UTF-8");

		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "PureSoapInputStream init UnsupportedEncodingException", e);
		}
	}

	/**
	 * The single-byte read passes bytes through unfiltered and only logs them once the envelope
	 * has begun or when the byte could start the opening tag.
	 */
	public int read() throws IOException {
		Log.i(LOG_TAG, "read()");

		int superRead = super.read();

		if (isEnteredSoap || superRead == soapTagOpen[0]) { //prefiltrage pour alleger
			byte[] charBuf = new byte[1];
			charBuf[0] = (byte)superRead;
			Log.i(LOG_TAG, "superRead int " + superRead + " superRead char " + new String(charBuf));
		}

		return superRead;
	}

	@Override
	public int read(final byte[] buffer) throws IOException {
		Log.w(LOG_TAG, "NO protection against bad byte in this method read(byte[] buffer)");

		// FilterInputStream.read(byte[]) calls read(buffer, 0, buffer.length), so this goes
		// through the filtering method below.
		return super.read(buffer);
	}

	/**
	 * 
	 * @param buffer
	 * @param offset
	 *            offset in the buffer
	 * @param count
	 * @return
	 * @throws IOException
	 */
	public int read(final byte[] buffer, final int offset, final int count) throws IOException {
		Log.i(LOG_TAG, "read(byte[] buffer, int offset, int count)");

		int lengthRead = -1;

		// Bytes are still consumed from the wrapped stream after the envelope has ended, and such
		// a call then returns -1.
		superNbRead = fillBuffer(buffer, offset, count);

		Log.i(LOG_TAG, "read superNbRead " + superNbRead + " offset " + offset
				+ " count " + count);

		if(!isEnteredSoap) {
			int soapStartPos = checkOfSoapStartPos(buffer, offset);
			Log.i(LOG_TAG, "soapStartPos " + soapStartPos);
			if(isEnteredSoap) {
				cleanStartBuffer(soapStartPos, buffer, offset);
			}
		}
		if(!isExitSoap) {
			Log.i(LOG_TAG, "searching isExitSoap ");
			if(isEnteredSoap) { //on a rentre dans le soap
				final int soapEndPos = checkOfSoapEndPos(buffer, offset);
				Log.i(LOG_TAG, "soapEndPos " + soapEndPos);
				if(isExitSoap) {//on a trouve le "</soap:Envelope>" on est sur la derniere trame
					cleanEndBuffer(buffer, soapEndPos);
					// soapEndPos is an absolute index just past the closing tag: with offset 0 and
					// the tag ending at index 119, soapEndPos is 120 and 120 bytes are reported.
					lengthRead = soapEndPos - offset;
				} else { //on avance on a toujours du soap
					lengthRead = superNbRead;
				}
			} else { // avant le soap on avance
				lengthRead = superNbRead;
			}
		} else { //done
			Log.i(LOG_TAG, "isExitSoap is already  done");
		}

		return lengthRead;
	}

	private int fillBuffer(final byte[] buffer, final int offset, final int count)
			throws IOException {
		return super.read(buffer, offset, count);
	}

	/**
	 * Returns the absolute index where "<soap:Envelope" begins, or -1; a match ending at index 40
	 * gives 40 - 14 + 1 = 27.
	 */
	private int checkOfSoapStartPos(final byte[] buffer, final int offset) {
		if ((buffer == null) || (superNbRead <= 0)) {
			return -1;
		}

		Log.i(LOG_TAG, "checkOfSoapStartPos offset " + offset);

		int bufferSize = offset + superNbRead;
		matchedBytes.clear();

		for(int i = offset ; i < bufferSize ; i++) {
			final byte currentByte = buffer[i];
			if (currentByte == soapTagOpen[matchedBytes.size()]) {
				matchedBytes.add(currentByte);
			} else {
				matchedBytes.clear();
			}
			
			if (matchedBytes.size()  == soapTagOpen.length) {
				isEnteredSoap = true;
				return i-matchedBytes.size()+1;
			}
		}

		return -1;//on n est pas dans le soap
	}

	private int checkOfSoapEndPos(final byte[] buffer, final int offset) {
		if ((buffer == null) || (superNbRead <= 0)) {
			return -1;
		} else {
			int bufferSize = offset + superNbRead;
			matchedBytes.clear();

			for(int i = offset ; i < bufferSize ; i++) {
				final byte currentByte = buffer[i];
				if (currentByte == soapTagClose[matchedBytes.size()]) {
					matchedBytes.add(currentByte);
				} else {
					matchedBytes.clear();
				}
				if (matchedBytes.size()  == soapTagClose.length) {
					Log.i(LOG_TAG, "soap CLose tag found");
					isExitSoap = true;
					return i+1;
				}
			}
		}

		return -1;//on n est pas dans le soap
	}

	private void cleanStartBuffer(final int soapStartPos, final byte[] buffer,
			final int offset) {
		int i;
		int j;
		// Acts only when more than 8 bytes precede the tag in this chunk. "<!--" goes at offset
		// and "-->\n" fills the 4 bytes just before the tag, so with offset 0 and the tag at 20,
		// bytes 0-3 and 16-19 are rewritten and the rest sits inside the comment.
		if(soapStartPos - offset > (startComment.length + endComment.length)) {
			for (i = offset , j = 0 ; i < offset + startComment.length ; i++ , j++) {
				buffer[i] = startComment[j];
			}
			for (i = (soapStartPos - 1), j = endComment.length - 1 ; i > (soapStartPos - 1 - endComment.length) ; i-- , j--) {
				buffer[i] = endComment[j];
			}
		}
	}
	
	/**
	 * Measures from soapEndPos to the end of the whole array, not to the end of this read. It
	 * writes "<!--" at soapEndPos, "-->\n" into the last four bytes and 'a' in between. The caller
	 * reports only the bytes up to soapEndPos, so the rewritten bytes lie outside the returned
	 * length.
	 */
	private void cleanEndBuffer(final byte[] buffer,final int soapEndPos) {
		int i;
		int j;
		Log.i(LOG_TAG, "cleanEndBuffer soapEndPos" + soapEndPos);
		int bufferSize = buffer.length;
		final int commentSize = bufferSize- soapEndPos;
		if(commentSize > (startComment.length + endComment.length)) {//on a de la place pour des partout
			//startcomment est a soapEndPos + startComment.length
			int startCommentOffset= soapEndPos + startComment.length;
			for (i = soapEndPos, j = 0 ; i < (startCommentOffset) ; i++ , j++) {
				buffer[i] = startComment[j];
			}
			//endcomment est a bufferSize - 1 - endComment.length
			int endCommentOffset = bufferSize - 1 - endComment.length;
			//entre les deux on mets des a
			for (i = startCommentOffset; i < (endCommentOffset+1) ; i++) {
				buffer[i] = 'a';
			}
			//endcomment
			int k = endComment.length - 1;
			for (i = bufferSize - 1; i > endCommentOffset  ; i-- ,k--) {
				buffer[i] = endComment[k];
			}
		}
	}
}
