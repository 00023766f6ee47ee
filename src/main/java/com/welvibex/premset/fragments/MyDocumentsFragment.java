/*
 * Shows the stored documents in a list, lets the user filter them by document type, download one
 * or all of them, open downloaded PDFs, and pick downloaded documents to share through a chooser.
 * onCreateView restores saved state through init, builds the adapter and filter dialog, then
 * registers for database and update callbacks. onDatabaseReady and onUpdate refill the document
 * and type lists from DatabaseManager and push them into the adapter, while onFilter reloads only
 * the documents. The click listener, item clicks, close and shareOrSend all read and flip
 * shareMode, and docsToShare holds the current selection; onSaveInstanceState stores the filter,
 * the mode and the selected ids so init can rebuild them.
 */
package com.welvibex.premset.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.R;
import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.database.DatabaseManager;
import com.welvibex.premset.fragments.controllers.FilterDialogController;
import com.welvibex.premset.fragments.controllers.MyDocumentsViewController;
import com.welvibex.premset.fragments.utils.SlidingPanelControllerInterface;
import com.welvibex.premset.listeners.DatabaseStateChangeListener;
import com.welvibex.premset.listeners.FilterListener;
import com.welvibex.premset.listeners.UpdateListener;
import com.welvibex.premset.model.DocType;
import com.welvibex.premset.model.MyDocument;
import com.welvibex.premset.webservice.UpdateManager;
import com.welvibex.premset.webservice.tasks.MyDocumentDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives database, update and filter callbacks itself, so it is registered as the listener with
 * each manager and with the filter dialog.
 */
public class MyDocumentsFragment extends Fragment implements DatabaseStateChangeListener, UpdateListener, FilterListener {
	private static final String TAG = MyDocumentsFragment.class.getSimpleName();
	
	private static final String BUNDLE_DOCTYPE_KEY = "BUNDLE_DOCTYPE_KEY";
	private static final String BUNDLE_SELECTED_FILTER = "BUNDLE_SELECTED_FILTER";
	private static final String BUNDLE_SHARE_MODE = "BUNDLE_SHARE_MODE";
	private static final String BUNDLE_MYDOCUMENTS_LIST_TO_SHARE = "BUNDLE_MYDOCUMENTS_LIST_TO_SHARE";
	// document type hidden from the filter list
	private static final String FILTER_TO_REMOVE = "Specification for tender";
	
	/**
	 * docTypeId is the type id passed to DatabaseManager.getDocuments, with -1 when nothing is
	 * restored; filter is the position of the chosen entry in the filter dialog.
	 */
	private Integer docTypeId = null;
	private Integer filter = null;
	
	private Context context;
	
	private ListView listView;
	private Button btnDownloadAll;
	private FilterDialogController filterDialogController;
	/**
	 * Boxed flag that onSaveInstanceState unboxes into the bundle; init always assigns it before
	 * use.
	 */
	private Boolean shareMode = false;
	/**
	 * Computed in onDatabaseReady and passed to setShareModeView so leaving share mode knows
	 * whether to show the download-all controls.
	 */
	private boolean isAllDownloaded;
	
	private List<MyDocument> documents = null;
	private List<DocType> docTypes = null;
	/**
	 * Documents selected in share mode; filled either by item clicks or from saved ids in init,
	 * and emptied by close and by a successful share.
	 */
	private List<MyDocument> docsToShare = null;
	
	private MyDocumentsListAdapter adapter;
	private DatabaseManager databaseManager = DatabaseManager.getInstance();
	private UpdateManager updateManager = UpdateManager.getInstance();
	
	private LinearLayout myDocumentsDownload_ll;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.myDocumentsShare:
				shareOrSend();
				break;
			case R.id.myDocumentsFilter:
				filterDialogController.showDialog();
				break;
			case R.id.myDocumentsClose:
				close();
				break;
			case R.id.myDocumentsDownloadAll:
				downloadAll();
				break;
			default:
				break;
			}
		}

	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		
		// Inflated without a parent, so the root's own layout params are not applied against the
		// container.
		View rootView = inflater.inflate(R.layout.fragment_my_documents, null);
		MyDocumentsViewController.setFragmentView(rootView);
		
		context = getActivity();
		
		listView = (ListView) rootView.findViewById(R.id.myDocumentList);
		btnDownloadAll  = (Button) rootView.findViewById(R.id.myDocumentsDownloadAll);
		Button btnClose = (Button) rootView.findViewById(R.id.myDocumentsClose);
		Button btnFilter = (Button) rootView.findViewById(R.id.myDocumentsFilter);
		Button btnShare = (Button) rootView.findViewById(R.id.myDocumentsShare);
		
		myDocumentsDownload_ll = (LinearLayout) rootView.findViewById(R.id.myDocumentsDownload_ll);
		
		btnDownloadAll.setOnClickListener(clickListener);
		btnClose.setOnClickListener(clickListener);
		btnShare.setOnClickListener(clickListener);
		btnFilter.setOnClickListener(clickListener);
		
		// Must run before the adapter and filter dialog are built, because it creates the
		// documents and docTypes lists they are given.
		init(savedInstanceState);
		
		TextView titleTextView = (TextView) rootView.findViewById(R.id.myDocumentsTitle);
		TextView selectedTextView = (TextView) rootView.findViewById(R.id.myDocumentsShareSelectedTextView);
		
		if(PremsetApplication.getInstance().isTabletSize()){
			selectedTextView.setVisibility(View.VISIBLE);
			titleTextView.setVisibility(View.VISIBLE);
		}else{
			selectedTextView.setVisibility(View.GONE);
			titleTextView.setVisibility(View.GONE);
		}
		
		// The adapter gets its own copy of the list, so later changes go through adapter.clear and
		// addAll rather than through documents.
		adapter = new MyDocumentsListAdapter(context, new ArrayList<MyDocument>(documents));
		
		filterDialogController = new FilterDialogController(context, this, docTypes);
		filterDialogController.setCurrentFilterPosition(filter);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(myDocumentsItemClicked);
		
		adapter.notifyDataSetChanged();
		
		// Registered here and removed in onDestroyView, so callbacks only arrive while the views
		// they touch exist.
		updateManager.addOnUpdateListener(UpdatedElement.MY_DOCUMENTS, this);
		databaseManager.addDatabaseStateListener(this);
				
		//In case fragment is restored after orientation change views need to be restored
		MyDocumentsViewController.setShareModeView(rootView, shareMode, isAllDownloaded);
		// Restores the selected-count display from the docsToShare rebuilt by init.
		MyDocumentsViewController.updateShareModeView(rootView, docsToShare);
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		Log.v(TAG, "onDestroyView");
		databaseManager.removeDatabaseStateListener(this);
		updateManager.removeOnUpdateListener(UpdatedElement.MY_DOCUMENTS, this);
		super.onDestroyView();
	}
	
	@Override
	public void onDatabaseReady() {
		// Reloads all documents of the current type and filters them in one pass.
		documents = databaseManager.getDocuments(docTypeId);
		isAllDownloaded = true;
		// After a removal i is stepped back so the element that shifted into slot i is checked
		// next; with [X, B] where X matches, X is removed, B moves to index 0, and i returns to 0
		// to test B.
		for (int i=0; i<documents.size(); i++){
			if(documents.get(i).getFileId()==29255139){
				documents.remove(i);
				i--;
				continue;
			}
			if(!documents.get(i).isDownloaded()){
				isAllDownloaded = false;
			}
		}
		
		// Both download-all controls are hidden only when every remaining document is downloaded;
		// an empty list also counts as all downloaded.
		if(isAllDownloaded){
			btnDownloadAll.setVisibility(View.GONE);
			myDocumentsDownload_ll.setVisibility(View.GONE);
		}
		else{
			btnDownloadAll.setVisibility(View.VISIBLE);
			myDocumentsDownload_ll.setVisibility(View.VISIBLE);
		}
		
		docTypes = databaseManager.getDocTypes();
		// The loop breaks right after the removal because continuing a for-each over a list just
		// modified would throw ConcurrentModificationException; only the first type with that
		// label is dropped.
		for(DocType dt: docTypes){
			if(dt.getLabel().equals(FILTER_TO_REMOVE)){
				docTypes.remove(dt);
				break;
			}
		}
		
		// Replaces the adapter's contents wholesale and then hands the refreshed type list to the
		// filter dialog.
		adapter.clear();
		adapter.addAll(documents);
		adapter.notifyDataSetChanged();
		filterDialogController.setDocTypeList(docTypes);
	}

	@Override
	public void onDatabaseClose() {
		//Do nothing
	}

	@Override
	public void onUpdate(UpdatedElement what) {
		// Only MY_DOCUMENTS updates are handled; the refresh then goes through onDatabaseReady,
		// which also recomputes the download-all controls and doc types.
		if(UpdatedElement.MY_DOCUMENTS.equals(what)) {
			documents = databaseManager.getDocuments(docTypeId, false);
			for (int i=0; i<documents.size(); i++){
				if(documents.get(i).getFileId()==29255139){
					documents.remove(i);
				}
			}
			onDatabaseReady();
			return;
		}
	}
	
	@Override
	public void onFilter(Integer filter) {
		// The callback argument is the type id; the dialog position is read back from the
		// controller so both can be saved.
		docTypeId = filter;
		this.filter = filterDialogController.getCurrentFilterPosition();
		// Only documents are reloaded here; docTypes and the download-all visibility stay as they
		// were.
		documents = databaseManager.getDocuments(docTypeId, false);
		
		for (int i=0; i<documents.size(); i++){
			if(documents.get(i).getFileId()==29255139){
				documents.remove(i);
			}
		}
		
		adapter.clear();
		adapter.addAll(documents);
		adapter.notifyDataSetChanged();
	}
	
	private AdapterView.OnItemClickListener myDocumentsItemClicked = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.v(TAG, "onListItemClick");
			MyDocument bean = adapter.getItem(position);
			
			Log.d(TAG, "Choosed file: " + bean.getDocTitle());
			Log.d(TAG, "File status: " + bean.getDownloadState().toString());
			
			// In share mode a NOT_DOWNLOADED document starts a download and is selected at once; a
			// downloaded one toggles in or out of docsToShare; any other state changes nothing,
			// but the row and counter are still refreshed.
			if(shareMode){
				if(MyDocument.DownloadState.NOT_DOWNLOADED.equals(bean.getDownloadState())){
					Log.d(TAG, "started downloding file: " + bean.getDocTitle());
					new MyDocumentDownloadTask(getActivity(), bean, false, true, false).execute();
					bean.setSelected(true);
					docsToShare.add(bean);
				}
				else if(bean.isDownloaded()){
					Log.d(TAG, "checked file to share: " + bean.getDocTitle());
						
					if(docsToShare.contains(bean)){
						bean.setSelected(false);
						docsToShare.remove(bean);
					}
					else{
						bean.setSelected(true);
						docsToShare.add(bean);
					}
				}
				MyDocumentsViewController.updateMyDocumentSelect(bean);
				MyDocumentsViewController.updateShareModeView(getView(), docsToShare);
			}
			else{
				// Outside share mode, NOT_DOWNLOADED or STOPPED documents start a download; a
				// downloaded one opens its PDF from the PDF directory.
				if(MyDocument.DownloadState.NOT_DOWNLOADED.equals(bean.getDownloadState()) || MyDocument.DownloadState.STOPPED.equals(bean.getDownloadState())){
					Log.d(TAG, "started downloding file: " + bean.getDocTitle());
					new MyDocumentDownloadTask(getActivity(), bean).execute();
				}
				else if(bean.isDownloaded()){
					Log.d(TAG, "started opening file: " + bean.getDocTitle());
					File file = new File(PremsetUtils.getPdfFileDirectory(), bean.getFileName());
					PremsetUtils.openPdfFile(context, file);
				}
			}
		}
    };
    
	/**
	 * Fills each row through MyDocumentsViewController using the current docTypes and shareMode,
	 * so notifyDataSetInvalidated redraws rows for a mode change.
	 */
	private class MyDocumentsListAdapter extends ArrayAdapter<MyDocument> {
		
		public MyDocumentsListAdapter(Context context, List<MyDocument> objects) {
			super(context, R.layout.listrow_my_documents, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call rather than reusing convertView, and the model
			// keeps a reference to it via setView.
			View view = getLayoutInflater(null).inflate(R.layout.listrow_my_documents, null);
			MyDocument element = getItem(position);
			element.setView(view);
			MyDocumentsViewController.setupMyDocumentsRowView(element, docTypes, shareMode);
			return view;
		}
	}
	
	private void init(Bundle savedInstanceState) {
		docTypes = new ArrayList<DocType>();
		documents = new ArrayList<MyDocument>();
		docsToShare = new ArrayList<MyDocument>();
		List<Integer> docsToShareIds = null;
		
		if(savedInstanceState != null) {
			// -1 means no type was saved; in that case the saved filter position is ignored and
			// reset to 0.
			docTypeId = savedInstanceState.getInt(BUNDLE_DOCTYPE_KEY, -1);
			filter = (docTypeId == -1) ? 0 : savedInstanceState.getInt(BUNDLE_SELECTED_FILTER, 0);
			shareMode = savedInstanceState.getBoolean(BUNDLE_SHARE_MODE, false);
			docsToShareIds = savedInstanceState.getIntegerArrayList(BUNDLE_MYDOCUMENTS_LIST_TO_SHARE);
		}
		else {
			docTypeId = -1;
			filter = 0;
			shareMode = false;
		}
		
		// Saved ids are mapped back to objects through getDocumentsMap; ids no longer in the map
		// are skipped.
		if(docsToShareIds != null && docsToShareIds.size() > 0) {
			Map<Integer, MyDocument> dc = databaseManager.getDocumentsMap();
			
			if(dc != null) { 
				for(Integer docId : docsToShareIds) {
					MyDocument doc = dc.get(docId);
					if(doc != null) {
						docsToShare.add(doc);
					}
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only document ids are saved, since the objects themselves are looked up again in init.
		ArrayList<Integer> docsToShareIds = new ArrayList<Integer>();
		
		for(MyDocument bean : docsToShare) {
			docsToShareIds.add(bean.getDocId());
		}
		
		outState.putInt(BUNDLE_DOCTYPE_KEY, docTypeId);
		outState.putInt(BUNDLE_SELECTED_FILTER, filter);
		outState.putBoolean(BUNDLE_SHARE_MODE, shareMode);
		outState.putIntegerArrayList(BUNDLE_MYDOCUMENTS_LIST_TO_SHARE, docsToShareIds);
		super.onSaveInstanceState(outState);
	}
	
	private void downloadAll(){
		
		int it = 0;
		int toDownload = 0;
		
		for (MyDocument document : documents){
			if(!document.isDownloaded() && !MyDocument.DownloadState.DOWNLOADING.equals(document.getDownloadState()))
				toDownload++;
		}
		
		for (MyDocument document : documents){
			if(!document.isDownloaded()){
				if(!MyDocument.DownloadState.DOWNLOADING.equals(document.getDownloadState())){
					if(it==toDownload-1){
						new MyDocumentDownloadTask(getActivity(), document, true, false, true).execute();
					}else{
						new MyDocumentDownloadTask(getActivity(), document, true, false, false).execute();
					}
					it++;
				}
			}
			
	    }

	}
	
	/**
	 * Close first leaves share mode, clearing every selection; only outside share mode does it
	 * collapse the sliding pane.
	 */
	private void close() {
		if(shareMode) {
			shareMode = false;
			
			for(MyDocument doc : docsToShare) {
				doc.setSelected(false);
			}
			
			docsToShare.clear();
			MyDocumentsViewController.setShareModeView(getView(), shareMode, isAllDownloaded);
			adapter.notifyDataSetInvalidated();
		}
		else {
            try {
                // The hosting activity is cast here; a host without the interface only logs the
                // error and nothing collapses.
                SlidingPanelControllerInterface spci = (SlidingPanelControllerInterface) getActivity();
                spci.collapsePane();
            } catch (ClassCastException e) {
                Log.e(TAG, "Parent activity should implement SlidingPanelControllerInterface!", e);
            }
        }
	}
	
	/**
	 * The first press enters share mode; a later press with selections clears them and sends their
	 * file URIs through a chooser, while a press with none shows a toast and stays in share mode.
	 */
	private void shareOrSend() {
		if(shareMode) {
			
			if(docsToShare.size() > 0) {
				shareMode = false;

				ArrayList<Uri> docsUriToShare = new ArrayList<Uri>();
				
				for(MyDocument doc : docsToShare) {
					doc.setSelected(false);
					docsUriToShare.add(Uri.fromFile(new File(PremsetUtils.getPdfFileDirectory(), doc.getFileName())));
				}

				docsToShare.clear();
				Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
				i.setType("text/plain"); //$NON-NLS-1$
				i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_email_title));
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, docsUriToShare);
				context.startActivity(Intent.createChooser(i, context.getString(R.string.share)));
			}
			else{
				Toast.makeText(getActivity(), R.string.share_selected_cannot_send_without_docs, Toast.LENGTH_SHORT).show();
			}
		}
		else {
			shareMode = true;
		}
		
		// Runs on every path so the buttons and rows match the new shareMode.
		MyDocumentsViewController.setShareModeView(getView(), shareMode, isAllDownloaded);
		adapter.notifyDataSetInvalidated();
	}
}
