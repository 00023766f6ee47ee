package com.welvibex.premset.fragments.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.R;
import com.welvibex.premset.listeners.FilterListener;
import com.welvibex.premset.model.DocType;

import java.util.ArrayList;
import java.util.List;

/**
 * Réutilisable pour afficher une boîte de dialogue afin de filtrer les
 * correspondances entre les différents types de documents.
 */
public class FilterDialogController {
    private static final String TAG = FilterDialogController.class.getSimpleName();

    /**
     * These are resolved once, when the class is first loaded. The application instance must
     * already exist, and a later locale change is not reflected.
     */
    private static final String FILTER_TITLE = PremsetApplication.getInstance().getString(R.string.filter);
    private static final String FILTER_OK_BUTTON = PremsetApplication.getInstance().getString(R.string.filter_ok);
    private static final String FILTER_ALL_TEXT = PremsetApplication.getInstance().getString(R.string.filter_all);

    /**
     * Référence du context
     */
    private Context context;

    /**
     *  Référence du callBack
     */
    private FilterListener callBack;

    /**
     * Le filtre actuellement appliqué
     */
    private int currentFilterPosition = 0;

    /**
     * Le filtre sélectionné dans la boîte de dialogue
     */
    private int selectedFilterPosition = 0;

    /**
     * Adapter setup in the <b>select dialog single choice</b> view.
     */
    private MyDocumentsTypesAdapter adapter;

    /**
     * Constructeur de la classe FilterDialogController.
     * @param context le context
     * @param callBack
     */
	public FilterDialogController(Context context, FilterListener callBack, List<DocType> docTypeList) {
		this.context = context;
		this.callBack = callBack;
		// The adapter owns its own list, so the clear() and add() calls in setDocTypeList never
		// modify the caller's docTypeList.
		adapter = new MyDocumentsTypesAdapter(context, new ArrayList<DocType>());
		setDocTypeList(docTypeList);
	}
	
	/**
	 * Cette méthode permet d'afficher le popup qui permet à l'utilisateur de filtrer les documents
	 */
    public void showDialog() {
        // The dialog starts from the applied filter. Dismissing it without OK leaves
        // currentFilterPosition unchanged.
        selectedFilterPosition = currentFilterPosition;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(FILTER_TITLE);
        builder.setSingleChoiceItems(adapter, currentFilterPosition, listener);
        builder.setPositiveButton(FILTER_OK_BUTTON, listener);
        builder.show();
    }
    
    /**
     * Listener
     */
    private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Row taps deliver the row index (0 or more), while OK delivers BUTTON_POSITIVE, a
            // negative constant, so the two cannot collide.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                // Filtre sélectionné
            	selectedFilterPosition = which;
            } else {
                // Filtre confirmée -> exécution du filtre
            	currentFilterPosition = selectedFilterPosition;
            	// The callback receives the type id, not the position. Position 0 ("all") sends
            	// -1.
            	callBack.onFilter((adapter.getItem(currentFilterPosition)).getId());
            } 
        }
    };
    
    /**
     * Adapter qui gère l'affichage des listes de filtrage dans le cas d'un
     * dialog.
     */
    private class MyDocumentsTypesAdapter extends ArrayAdapter<DocType> {

        public MyDocumentsTypesAdapter(Context context, List<DocType> objects) {
            super(context, android.R.layout.select_dialog_singlechoice, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This reuses the framework single-choice row, including its check mark, and only
            // replaces the text with the type label.
            View v = super.getView(position, convertView, parent);
            DocType type = getItem(position);

            TextView textView = (TextView) v.findViewById(android.R.id.text1);
            textView.setText(type.getLabel());

            return v;
        }
    }

    /**
     * @param docTypeList the docTypeList to set
     */
    public void setDocTypeList(List<DocType> docTypeList) {
    	adapter.clear();
    	// Position 0 is always the "all" entry with id -1, so positions are docTypeList indexes
    	// plus one. For example, with a list [A, B], position 2 is B.
    	adapter.add(new DocType(-1, FILTER_ALL_TEXT));
        adapter.addAll(docTypeList);
        adapter.notifyDataSetChanged();
    }

    /**
     * @return the currentFilterPosition
     */
    public int getCurrentFilterPosition() {
        return currentFilterPosition;
    }

    /**
     * @param currentFilterPosition the currentFilterPosition to set
     */
    public void setCurrentFilterPosition(int currentFilterPosition) {
        // The value is not checked. It must be below the adapter count, or the next OK fails in
        // getItem.
        this.currentFilterPosition = currentFilterPosition;
    }
	
	

}
