/*
 * Streams a file that arrives Base64-encoded in the text of a SAX "return" element onto disk,
 * chunk by chunk, without holding the whole payload in memory. startElement empties the target
 * file when "return" opens. characters decodes each text chunk in whole four-character groups and
 * appends the bytes. endElement decodes whatever tail is still held back. The held-back characters
 * stay in previousNotDecoded between callbacks, so the callbacks must come in SAX order from a
 * single parse.
 */
package com.welvibex.premset.webservice.parsers;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileSoapParser extends DefaultHandler {
    private final String TAG = getClass().getSimpleName();

    /**
     * Characters after the last complete four-character Base64 group of earlier chunks; they are
     * put in front of the next chunk before decoding.
     */
    private ArrayList<Byte> previousNotDecoded;

    /**
     * Target file; it is emptied when a "return" element starts and appended to for every decoded
     * chunk.
     */
    private File tempFile;

    /** Only the text of the result element is the file. */
    private boolean inReturn;

    public FileSoapParser(File tempFile) {
        this.tempFile = tempFile;
        previousNotDecoded = new ArrayList<Byte>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
        if (localName.equals("return")) {
            Log.i(TAG, "startElement return");
            inReturn = true;
            // Truncate the target file before the decoded content is appended.
            FileOutputStream outputStream;
            try {
                outputStream = new FileOutputStream(tempFile);
                // Errors while emptying the file are only logged, so parsing goes on.
                outputStream.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "FileNotFoundException", e);
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("return")) {
            Log.i(TAG, "endElement return");
            inReturn = false;
            // Characters that never completed a four-character group are decoded here as the final
            // piece.
            if (!previousNotDecoded.isEmpty()) {
                decodeAndWriteEnd();
            }
        }
    }

    private void decodeAndWriteEnd() throws SAXException {
        int remainLength = previousNotDecoded.size();
        if (remainLength == 0) {
            return;
        }
        byte[] result = new byte[remainLength];
        for (int i = 0; i < remainLength; i++) {
            result[i] = previousNotDecoded.get(i).byteValue();
        }
        decodeAndWrite(result);
    }

    private void decodeAndWrite(final byte[] toDecode) throws SAXException {
        // Each call opens the file in append mode and closes it again, so chunks land in arrival
        // order. Write errors become SAXException and stop the parse.
        byte[] decoded = Base64.decode(toDecode, 0);
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(tempFile, true);
            try {
                outputStream.write(decoded);
            } finally {
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException", e);
            throw new SAXException(e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            throw new SAXException(e);
        }
    }

    public void characters(char[] newArrivedContent, int start, int length) throws SAXException {
        // Text outside the result element, such as whitespace between tags, is skipped.
        if (!inReturn) {
            return;
        }
        byte[] toDecode = getContentToDecode(newArrivedContent, start, length);
        decodeAndWrite(toDecode);
    }

    /**
     * Joins the bytes left over from the previous chunk with the new content
     * and keeps back the tail that doesn't fill a whole Base64 quantum.
     */
    private byte[] getContentToDecode(final char[] newArrivedContent, final int start, final int incomingLength) {
        int remainSize = previousNotDecoded.size();
        int totalDataLength = remainSize + incomingLength;
        // Example: two held-back characters plus seven new ones give 9 in total. So 1 character is
        // held back, 6 new ones are used, and the result has 8 bytes, a whole number of groups.
        int newRemainLength = totalDataLength % 4;
        int limitForNewContent = incomingLength - newRemainLength;
        byte[] result = new byte[totalDataLength - newRemainLength];
        int i;

        if (remainSize != 0) {
            for (i = 0; i < remainSize; i++) {
                result[i] = previousNotDecoded.get(i).byteValue();
            }
            // The list is cleared before the new tail is added, so afterwards it holds only this
            // chunk's leftover.
            previousNotDecoded.clear();
        }

        if (newRemainLength != 0) {
            for (i = limitForNewContent; i < incomingLength; i++) {
                // Each char is narrowed to one byte, which keeps Base64 characters intact because
                // they are all ASCII.
                previousNotDecoded.add(Byte.valueOf((byte) newArrivedContent[start + i]));
            }
        }
        for (i = 0; i < limitForNewContent; i++) {
            result[i + remainSize] = (byte) newArrivedContent[start + i];
        }
        return result;
    }
}
