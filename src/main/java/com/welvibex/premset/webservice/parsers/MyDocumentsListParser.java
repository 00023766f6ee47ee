/*
 * Collects MyDocument objects keyed by docId, plus each document's DocType, from a SOAP response
 * in which every "return" element is one document. startElement clears the text buffer and either
 * opens a new document or records its type. characters gathers element text. endElement copies
 * that text into the matching field of the current document or, on "return", stores the document
 * in the map. endDocument sets the counts, so the getters give final results only after a whole
 * parse, and a documentType element must sit inside a "return" because it writes to the current
 * document.
 */
package com.welvibex.premset.webservice.parsers;

import com.welvibex.premset.common.Log;
import com.welvibex.premset.common.LoggingEnabled;
import com.welvibex.premset.model.DocType;
import com.welvibex.premset.model.MyDocument;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This is my new parser of the (for now somehow bizarre) SOAP response.
 * 
 * 
 */
@LoggingEnabled(level = 6)
public class MyDocumentsListParser extends DefaultHandler {

    /**
     * TAG for logging purpouses.
     */
    private static final String TAG = MyDocumentsListParser.class.getSimpleName();

    private static final String RETURN_NR_TOTAL_RESULT_ATTR = "nrTotalResult";

    /**
     * Class holding all my XML tags.
     * 
     */
    private static class DOC {
        /**
         * Each element with this local name is one document.
         */
        private static final String TAG = "return";

        private static final String ID_TAG = "docId";

        private static final String DOCUMENT_DATE_TAG = "documentDate";

        private static class DOCUMENT_TYPE {
            private static final String TAG = "documentType";

            private static final String ID_ATTR = "id";

            private static final String TRANSLATION = "translation";

            private static final String NAME_ATTR = "name";
        }

        private static final String REFERENCE_TAG = "reference";

        private static final String TITLE_TAG = "title";

        private static final String OWNER_TAG = "docOwner";

        private static class FILE {
            private static final String TAG = "file";

            private static final String ID_TAG = "id";

            private static final String FILENAME_TAG = "filename";

            // [bytes]
            private static final String SIZE_TAG = "size";
        }

    }

    /**
     * Document being filled; it is replaced at each "return" start and stored in the map at its
     * end.
     */
    private MyDocument currentDocument;

    /**
     * Cleared on every start tag, so when a leaf element ends this holds that element's whole
     * text, even if characters delivered it in several pieces.
     */
    private StringBuilder currentValue;

    /**
     * Keyed by docId, so a later document with the same id replaces the earlier one.
     */
    private Map<Integer, MyDocument> documents;

    /**
     * Duplicate types collapse only as far as DocType's equals and hashCode make them equal.
     */
    private Set<DocType> documentTypes;


    /**
     * Number of closed "return" elements in the current parse.
     */
    private int documentToUpdate;

    private boolean noUpdate;

    /**
     * Map size after parsing; smaller than documentToUpdate when docIds repeat.
     */
    private int updatedDocuments;

    /**
     * Constructor.
     */
    public MyDocumentsListParser() {
        Log.v(getClass(), "MyDocumentsListParser constructor");
        updatedDocuments = 0;
        noUpdate = false;
        currentValue = new StringBuilder();
        documents = new HashMap<Integer, MyDocument>();
        documentTypes = new HashSet<DocType>();
    }

    @Override
    public void startDocument() throws SAXException {
        Log.v(getClass(), "Start parsing document");
        documentToUpdate = 0;
    }

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName,
                final Attributes atts) throws SAXException {
        Log.v(getClass(), "startElement: " + "namespaceURI: " + namespaceURI + ", localName: "
                    + localName + ", qName: " + qName);
        currentValue.setLength(0);
        if (localName.equals(DOC.TAG)) {
            currentDocument = new MyDocument();
        } else if (localName.equals(DOC.DOCUMENT_TYPE.TAG)) {
            int nbAtts = atts.getLength();
            int idAttr = 0;
            String label = null;
            for (int i = 0; i < nbAtts; i++) {
                if (DOC.DOCUMENT_TYPE.ID_ATTR.equals(atts.getQName(i))) {
                    // A missing id leaves 0 and a missing translation leaves the label null, while
                    // a non-numeric id throws NumberFormatException. Example: id="3"
                    // translation="Invoice" adds DocType(3, "Invoice") and sets type 3 on the
                    // current document.
                    idAttr = Integer.parseInt(atts.getValue(i));
                } else if (DOC.DOCUMENT_TYPE.TRANSLATION.equals(atts.getQName(i))) {
                    label = atts.getValue(i);
                }
            }
            documentTypes.add(new DocType(Integer.valueOf(idAttr), label));
            currentDocument.setDocType(idAttr);
        }
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName)
                throws SAXException {
        Log.v(getClass(), "endElement: " + "namespaceURI: " + namespaceURI + ", localName: "
                    + localName + ", qName: " + qName);
        if (localName.equals(DOC.TAG)) {
            documentToUpdate++;
            Log.v(getClass(), "Ended parsing document:\n" + currentDocument.toString());
            documents.put(currentDocument.getDocId(), currentDocument);
        } else if (localName.equals(DOC.ID_TAG)) {
            // The text must be a bare integer; any surrounding whitespace makes parseInt throw,
            // which ends the parse.
            currentDocument.setDocId(Integer.parseInt(currentValue.toString()));
        } else if (localName.equals(DOC.TITLE_TAG)) {
            currentDocument.setDocTitle(currentValue.toString());
        } else if (localName.equals(DOC.REFERENCE_TAG)) {
            currentDocument.setReference(currentValue.toString());
        } else if (localName.equals(DOC.DOCUMENT_DATE_TAG)) {
            Date d = null;
            try {
                // On a parse failure d stays null, so the document's date is set to null rather
                // than left as it was.
                d = new SimpleDateFormat("yyyy-MM-dd").parse(currentValue.toString());
            } catch (ParseException e) {
                Log.w(getClass(), "Cannot set date of the document.", e);
            }
            currentDocument.setDocDate(d);
        } else if (localName.equals(DOC.FILE.ID_TAG)) {
            // Any element named "id" counts as the file id, which also names the file: id 42 gives
            // "42.pdf".
            currentDocument.setFileId(Integer.parseInt(currentValue.toString()));
            currentDocument.setFileName(new StringBuilder(currentValue.toString()).append(".pdf")
                        .toString());
        } else if (localName.equals(DOC.FILE.SIZE_TAG)) {
            // Size in bytes, parsed as a long; non-numeric text throws.
            currentDocument.setFileSize(Long.parseLong(currentValue.toString()));
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length)
                throws SAXException {
        currentValue.append(new String(ch, start, length));
    }

    @Override
    public void endDocument() throws SAXException {
        Log.v(getClass(), "End parsing document");
        // Counts distinct ids, while noUpdate depends only on whether any "return" element closed.
        updatedDocuments = documents.size();
        if (documentToUpdate == 0) {
            noUpdate = true;
        }
    }

    /**
     * Test if their is no update on server for my documents list.
     * 
     * @return <code>true</code> if no document was parsed.
     */
    public boolean isNoUpdate() {
        return noUpdate;
    }

    /**
     * Get count of updated documents. If count is 0, then there wasn't any
     * update.
     * 
     * @return Count of updated documents.
     */
    public int getUpdatedDocuments() {
        return updatedDocuments;
    }

    /**
     * Get documents from xml file.
     * 
     * @return Documents.
     */
    public Map<Integer, MyDocument> getDocuments() {
        // Returns the parser's own map, not a copy.
        return documents;
    }

    /**
     * Get document types from xml file.
     * 
     * @return Document types.
     */
    public Set<DocType> getDocumentTypes() {
        // Returns the parser's own set, not a copy.
        return documentTypes;
    }

}
