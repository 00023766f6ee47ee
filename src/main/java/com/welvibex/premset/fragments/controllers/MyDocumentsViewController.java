package com.welvibex.premset.fragments.controllers;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.R;
import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.model.DocType;
import com.welvibex.premset.model.MyDocument;

import java.util.List;

/**
 * Classe qui facilite le setup et le mise à jour de la liste View afin de
 * modifier la vue MyDownloads.
 */
public class MyDocumentsViewController {

    private static final String TAG = MyDocumentsViewController.class.getSimpleName();
    
    /**
     * Vue du fragment de la liste des documents.
     */
    public static View VIEW;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private MyDocumentsViewController() {

    }

    /**
     * Enregistre la vue du fragment de la liste des documents.
     */
    public static void setFragmentView(View view) {
        MyDocumentsViewController.VIEW = view;
    }    
    
    /**
     * Permet de mettre à jour la vue de la page principal de myDocuments
     */
    public static void setShareModeView(View parentView, boolean shareMode, boolean isAllDownloaded) {
        Button filterBtn = (Button) parentView.findViewById(R.id.myDocumentsFilter);
        Button downloadAllBtn = (Button) parentView.findViewById(R.id.myDocumentsDownloadAll);
        Button shareBtn = (Button) parentView.findViewById(R.id.myDocumentsShare);
        TextView shareSelectedTextView = (TextView) parentView.findViewById(R.id.myDocumentsShareSelectedTextView);
        // The selection summary starts hidden in both modes. updateShareModeView shows it once at
        // least one document is selected.
        shareSelectedTextView.setVisibility(View.GONE);
        TextView titleTextView = (TextView) parentView.findViewById(R.id.myDocumentsTitle);
        LinearLayout linearLayout = (LinearLayout) parentView.findViewById(R.id.myDocumentsDownload_ll);
        // Share mode removes filtering and downloading controls, and turns the share button into a
        // send button.
        if (shareMode) {
            filterBtn.setVisibility(View.GONE);
            downloadAllBtn.setVisibility(View.GONE);
            shareSelectedTextView.setVisibility(View.GONE);
            linearLayout.setVisibility(View.GONE);
            shareBtn.setText(PremsetApplication.getInstance().getString(R.string.share_send));
            titleTextView.setText(R.string.share_title);
        } else {
            filterBtn.setVisibility(View.VISIBLE);
            downloadAllBtn.setVisibility(View.VISIBLE);
            shareSelectedTextView.setVisibility(View.GONE);
            // Outside share mode, the download area stays visible only while some document is not
            // yet downloaded.
            if(!isAllDownloaded) {
                linearLayout.setVisibility(View.VISIBLE);
            } else {
                linearLayout.setVisibility(View.GONE);
            }
            shareBtn.setText(PremsetApplication.getInstance().getString(R.string.share));
            titleTextView.setText(R.string.my_downloads);
        }
    }

    /**
     * Permet d'apporter une mise à jour de la vue suite à une selection de documents
     * @param selectedDocuments
     */
    public static void updateShareModeView(View parentView, List<MyDocument> selectedDocuments) {

    	// Affichage du header (avec download et nombre de documents et le nombre
    	// de documents selectionnés
    	long sizeOfSelectedDocuments = 0;
    	// Summed as long so large totals do not overflow int. For example, 1500 and 2500 bytes
    	// give 4000, which is passed to convertSizeToString.
    	for (MyDocument element : selectedDocuments) {
    	    sizeOfSelectedDocuments += element.getFileSize();
    	}
    	
    	TextView shareSelectedTextView = (TextView) parentView.findViewById(R.id.myDocumentsShareSelectedTextView);
        LinearLayout myDocumentsDownload_ll = (LinearLayout) parentView.findViewById(R.id.myDocumentsDownload_ll);
        
        // An empty selection hides the download area but leaves the summary text's visibility as
        // it was.
        if (selectedDocuments.size() > 0) {
        	myDocumentsDownload_ll.setVisibility(View.VISIBLE);
        	shareSelectedTextView.setVisibility(View.VISIBLE);
        	shareSelectedTextView.setText(PremsetUtils.getString(R.string.share_slected_documents,
                    selectedDocuments.size(), PremsetUtils.convertSizeToString(sizeOfSelectedDocuments)));
        } else {
        	myDocumentsDownload_ll.setVisibility(View.GONE);
        }
    }

    /**
     * Permet de mettre à jour le flag sur les sélections des documents à partager
     * @param myDocument
     */
    public static void updateMyDocumentSelect(MyDocument myDocument) {
        View view = myDocument.getView();

        // Each document carries its own row view. Documents without one are skipped with a warning
        // instead of failing.
        if(isNotNull(view)) {
            CheckBox selected = (CheckBox)view.findViewById(R.id.share_checkbox);
            selected.setChecked(myDocument.isSelected());
        } else {
            Log.w(TAG, "View in bean shouldn't be NULL! (updateMyDocumentSelect)");
        }
    }

    /**
     * Permet de mettre à jour la vue d'un document dans la liste
     * @param document
     */
    public static void setupMyDocumentsRowView(MyDocument document, List<DocType> docTypeList, boolean displayCheckBox) {
        View view  = document.getView();

        if(isNotNull(view)) {
            TextView titleTextView = (TextView) view.findViewById(R.id.myDocumentsTitleTextView);
            TextView typeTextView = (TextView) view.findViewById(R.id.myDocumentsRefTextView);
            TextView sizeTextView = (TextView) view.findViewById(R.id.myDocumentsSizeTextView);
            TextView dateTextView = (TextView) view.findViewById(R.id.myDocumentsDateTextView);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.myDocumentsProgressBar);
            ProgressBar statusImageDownloading = (ProgressBar) view.findViewById(R.id.myDocumentsStatusImageDownloading);
            ImageView statusImageView = (ImageView) view.findViewById(R.id.myDocumentsStatusImage);
            CheckBox shareCheckBox = (CheckBox) view.findViewById(R.id.share_checkbox);

            // INVISIBLE rather than GONE keeps the checkbox's space, so row content does not shift
            // when the checkbox toggles.
            if(displayCheckBox) {
                shareCheckBox.setVisibility(View.VISIBLE);
            } else {
                shareCheckBox.setVisibility(View.INVISIBLE);
            }

            shareCheckBox.setChecked(document.isSelected());

            // Downloaded takes precedence over download state. A document that is neither
            // downloaded nor downloading leaves the status, size and progress views as they were.
            if(document.isDownloaded()) {
                // Document is downloaded
                statusImageView.setImageResource(R.drawable.ico_document_downloaded);
                statusImageView.setVisibility(View.VISIBLE);
                statusImageDownloading.setVisibility(View.GONE);
            } else if (MyDocument.DownloadState.DOWNLOADING.equals(document.getDownloadState())) {
                statusImageView.setVisibility(View.GONE);
                statusImageDownloading.setVisibility(View.VISIBLE);
                sizeTextView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // Multiplying in long before dividing keeps the percentage exact for large files.
                // For example, 250 of 1000 bytes gives 25000 / 1000 = 25.
                progressBar.setProgress((int) ((document.getDownloadProgress() * 100L) / document.getFileSize()));
            }
            
            titleTextView.setText(document.getDocTitle());  // Texte
            //retrouve le docType correspondant à l'id de document
            StringBuilder docTypeRef = new StringBuilder();
    		//rechercher du type de document
        	for (DocType docType : docTypeList) {
    			// Only the first type with a matching id is used. With no match, the text is just
    			// "Ref: " followed by the reference.
    			if ( document.getDocType() == docType.getId()) {
    				docTypeRef.append(docType.getLabel()).append(" ");
    				break;
    			}
    		}
            docTypeRef.append("Ref: ").append(document.getReference());
            typeTextView.setText(docTypeRef.toString());            // Texte
            dateTextView.setText(document.getDateStr());            // Date
            sizeTextView.setText(document.getFileSizeStr());        // Poids
        } else {
            Log.w(TAG, "View in bean shouldn't be NULL! (setupMyDocumentsRowView)");
        }
    }

    /**
     * Permet d'initialiser la vue du téléchargement d'un document sélectionné
     * @param document
     */
    public static void setupMyDocumentsDownloadProgressView(MyDocument document) {
        View view = document.getView();

        // This switches the row to its in-progress look. endMyDocumentsDownloadProgressView
        // reverses every visibility set here.
        if (isNotNull(view)) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.myDocumentsProgressBar);
            TextView sizeTextView = (TextView) view.findViewById(R.id.myDocumentsSizeTextView);
            ProgressBar statusImageDownloading = (ProgressBar) view.findViewById(R.id.myDocumentsStatusImageDownloading);
            ImageView statusImageView = (ImageView) view.findViewById(R.id.myDocumentsStatusImage);
            
            sizeTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            
            statusImageView.setVisibility(View.GONE);
            statusImageDownloading.setVisibility(View.VISIBLE);
        } else {
            Log.w(TAG, "View in bean shouldn't be NULL! (setupMyDocumentsDownloadProgressView)");
        }
    }

    /**
     * Permet de masquer la zone down sur la page de listing des documents
     */
    public static void hideDownloadAll() {
        // VIEW is the last view passed to setFragmentView and must be set before this is called.
        LinearLayout downloadAll = (LinearLayout) VIEW.findViewById(R.id.myDocumentsDownload_ll);

        downloadAll.setVisibility(View.GONE);
    }
    
    /**
     * Permet de mettre à jour la vue du téléchargement d'un document sélectionné
     * @param document
     */
    public static void updateMyDocumentsDownloadProgressView(MyDocument document) {
        View view = document.getView();

        if(isNotNull(view)) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.myDocumentsProgressBar);

            // Uses the same percentage formula as setupMyDocumentsRowView, so both places show the
            // same progress.
            progressBar.setProgress((int) ((document.getDownloadProgress() * 100L) / document.getFileSize()));
        } else {
            Log.w(TAG, "View in bean shouldn't be NULL! (updateMyDocumentsDownloadProgressView)");
        }
    }

    /**
     * Permet de mettre à jour la vue après le téléchargement d'un document sélectionné
     * @param document
     */
    public static void endMyDocumentsDownloadProgressView(MyDocument document) {
        View view = document.getView();

        if(isNotNull(view)) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.myDocumentsProgressBar);
            TextView sizeTextView = (TextView) view.findViewById(R.id.myDocumentsSizeTextView);
            ProgressBar statusImageDownloading = (ProgressBar) view.findViewById(R.id.myDocumentsStatusImageDownloading);
            ImageView statusImageView = (ImageView) view.findViewById(R.id.myDocumentsStatusImage);


            // After a failed download, the row shows the start-download icon again instead of the
            // downloaded one.
            if(document.isDownloaded()){
        		// Document téléchargé avec succès
        		statusImageView.setImageResource(R.drawable.ico_document_downloaded);
        	} else {
        		// PB avec le download
        		statusImageView.setImageResource(R.drawable.ico_document_start_download);
        	}

            // Size text and the static icon come back whatever the outcome.
            sizeTextView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            statusImageView.setVisibility(View.VISIBLE);
            statusImageDownloading.setVisibility(View.GONE);
        } else {
            Log.w(TAG, "View in bean shouldn't be NULL! (endMyDocumentsDownloadProgressView)");
        }
    }

    /**
     * Simple appel de vérification : Object[View, MyDocument...] <> null
     * @param obj
     * @return
     */
    private static boolean isNotNull(Object obj) {
        return obj != null;
    }

    /**
     * Simple appel de vérification : Object[View, MyDocument...] == null
     * @param obj
     * @return
     */
    private static boolean isNull(Object obj) {
        return obj == null;
    }

}
