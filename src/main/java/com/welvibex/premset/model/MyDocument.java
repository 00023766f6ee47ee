/*
 * Holds one document's metadata plus the UI state used to list and download it: database fields, a
 * download state and progress, a selection flag and an attached View. The file size and date are
 * also kept as display strings, which the full constructor and the size and date setters recompute
 * so they stay in step with the raw values. Documents sort by title, ignoring case. The id can be
 * set only once, while it is still 0.
 */
package com.welvibex.premset.model;

import android.view.View;

import com.welvibex.premset.common.PremsetUtils;

import java.security.InvalidParameterException;
import java.util.Date;

/**
 * Document model.
 */
public class MyDocument implements
        Comparable<MyDocument> {

    /**
     * Pattern for dateStr: two-digit day, two-digit month and four-digit year, separated by
     * dashes.
     */
    private static final String DATE_FORMAT = "dd-MM-yyyy";

    private int docId;
    private int docType;
    private String docTitle;
    private String reference;
    private long fileSize;
    /**
     * Display copy derived through PremsetUtils; the two short constructors leave sizeStr null and
     * dateStr empty until setFileSize or setDocDate is called.
     */
    private String sizeStr;
    private String fileName;
    private int fileId;

    private View view;
    private String dateStr = "";
    /**
     * Stored as reported by whoever calls setDownloadProgress; this class does no arithmetic on
     * it.
     */
    private long downloadProgress = 0;
    private boolean selected = false;
    private Date docDate;

    private DownloadState downloadState;

    public enum DownloadState {
        DOWNLOADED, DOWNLOADING, STOPPED, NOT_DOWNLOADED
    }

    public MyDocument() {
        downloadState = DownloadState.NOT_DOWNLOADED;
    }

    public MyDocument(int id) {
        this.docId = id;
        downloadState = DownloadState.NOT_DOWNLOADED;
    }

    /**
     * The download state arrives as an enum name; an unknown or null name falls back to
     * NOT_DOWNLOADED instead of failing, so "DOWNLOADING" maps to DOWNLOADING while "done" maps to
     * NOT_DOWNLOADED.
     */
    public MyDocument(int docId, String docTitle, int docType,
                      String reference, int fileId, String fileName,
                      long fileSize, String downloadState, Date docDate) {
        super();
        this.docId = docId;
        this.fileId = fileId;
        this.docType = docType;
        this.docTitle = docTitle;
        this.reference = reference;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.downloadProgress = 0;

        try {
            this.downloadState = DownloadState.valueOf(downloadState);
        } catch (IllegalArgumentException | NullPointerException e) {
            this.downloadState = DownloadState.NOT_DOWNLOADED;
        }
        this.docDate = docDate;

        setupDateAndSize();
    }

    /**
     * Compares titles case-insensitively, so "Alpha" sorts before "beta"; a null title on either
     * document throws NullPointerException.
     */
    @Override
    public int compareTo(MyDocument another) {
        return this.docTitle.compareToIgnoreCase(another.docTitle);
    }

    private void setupDateAndSize() {
        sizeStr =  PremsetUtils.convertSizeToString(fileSize);
        dateStr =  PremsetUtils.convertDateToString(docDate, DATE_FORMAT);
    }

    public boolean isDownloaded() {
        // True only for DOWNLOADED; DOWNLOADING and STOPPED both count as not downloaded.
        return DownloadState.DOWNLOADED.equals(downloadState);
    }

    /**
     * The argument is unboxed into a long, so passing null throws NullPointerException.
     */
    public void setDownloadProgress(Long downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public long getDownloadProgress() {
        return downloadProgress;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public int getDocId() {
        return docId;
    }

    public int getDocType() {
        return docType;
    }

    public String getDocTitle() {
        return docTitle;
    }

    public String getReference() {
        return reference;
    }

    public int getFileId() {
        return fileId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileSizeStr() {
        return sizeStr;
    }

    public Date getDocDate() {
        return docDate;
    }

    public String getFileName() {
        return fileName;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public void setDownloadState(DownloadState downloadState) {
        this.downloadState = downloadState;
    }

    public String getDateStr() {
        return dateStr;
    }

    /**
     * Uses the same name parsing and NOT_DOWNLOADED fallback as the full constructor, for states
     * held as strings.
     */
    public void setDownloadState(String downloadState) {
        try {
            this.downloadState = DownloadState.valueOf(downloadState);
        } catch (IllegalArgumentException | NullPointerException e) {
            this.downloadState = DownloadState.NOT_DOWNLOADED;
        }
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public void setDocTitle(String docTitle) {
        this.docTitle = docTitle;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Also recomputes sizeStr so getFileSizeStr matches the new size.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
        this.sizeStr = PremsetUtils.convertSizeToString(fileSize);
    }

    /**
     * Also recomputes dateStr with DATE_FORMAT so getDateStr matches the new date.
     */
    public void setDocDate(Date docDate) {
        this.docDate = docDate;
        this.dateStr =  PremsetUtils.convertDateToString(docDate, DATE_FORMAT);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean checked) {
        this.selected = checked;
    }

    /**
     * An id of 0 means unassigned. new MyDocument().setDocId(7) succeeds, but a second call such
     * as setDocId(8), or setDocId on new MyDocument(5), throws InvalidParameterException. Passing
     * 0 leaves the document reassignable.
     */
    public void setDocId(int docId) {
        if (this.docId != 0) {
            throw new InvalidParameterException("Cannot reassign id of document.");
        }
        this.docId = docId;
    }

    /**
     * Multi-line dump of the data fields for logging; the derived strings, the view and the
     * selection flag are left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Document [docId = ")
                .append(docId)
                .append("] ({ \n")
                .append("\tdocTitle = [")
                .append(docTitle)
                .append("]\n")
                .append("\tdocType = [")
                .append(docType)
                .append("]\n")
                .append("\tdocDate= [")
                .append(docDate)
                .append("]\n")
                .append("\treference = [")
                .append(reference)
                .append("]\n")
                .append("\tfileId = [")
                .append(fileId)
                .append("]\n")
                .append("\tfileName = [")
                .append(fileName)
                .append("]\n")
                .append("\tfileSize = [")
                .append(fileSize)
                .append("]\n")
                .append("\tdownloadState = [")
                .append(downloadState)
                .append("]\n")
                .append("\tdownloadProgress = [")
                .append(downloadProgress)
                .append("]\n});");
        return sb.toString();
    }
}
