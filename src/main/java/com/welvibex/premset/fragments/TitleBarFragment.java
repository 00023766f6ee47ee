/*
 * Builds the shared title bar: a logo that requests position 0, plus a menu button on phones or a
 * radio group of tabs on tablets. Each control forwards to the host activity only when it
 * implements OnChangeTab. The boolean state decides whether a tab change is passed on: selectTab
 * clears it so its own checks are not reported back, and each checked-change event sets it true
 * again. The flag is saved and restored across view recreation.
 */
package com.welvibex.premset.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.R;

/**
 * A titlebar for both tablets and phones
 */
public class TitleBarFragment extends Fragment {

    private static final String TAG = TitleBarFragment.class.getSimpleName();
    private static final String STATE_KEY = "STATE_KEY";
    
    private ImageView logo;
    private ImageView menu_btn;
	private RadioGroup myTabs;
	
	/**
	 * While false, the next checked-change event is swallowed instead of forwarded; it is true by
	 * default and after each event.
	 */
	private boolean state = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater ,ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView");
		
    	View v = inflater.inflate(R.layout.fragment_title_bar, null, false);
    	
    	logo = (ImageView) v.findViewById(R.id.logo);
    	// Restores the flag saved by onSaveInstanceState, so a pending skip survives recreation.
    	if(savedInstanceState != null) {
        	state = savedInstanceState.getBoolean(STATE_KEY);
        }
    	logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getActivity() instanceof OnChangeTab) {
					((OnChangeTab)getActivity()).onChangeTab(0);
				}
				state = true;
			}
		});
    	
    	// Phones get a menu button, tablets get the tabs
    	if(!PremsetApplication.getInstance().isTabletSize()) {
        	menu_btn = (ImageView) v.findViewById(R.id.menu_btn);

        	menu_btn.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				if (getActivity() instanceof OnChangeTab) {
    					((OnChangeTab)getActivity()).onMenuPress();
    				}
    			}
    		});
        }

        if(PremsetApplication.getInstance().isTabletSize()) {
        	myTabs = (RadioGroup)v.findViewById(R.id.premsetTabs);

        	myTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Skips -1, which clearCheck reports, so clearing the tabs never triggers a
					// tab change. Tabs are offset by one because position 0 belongs to the logo:
					// checking the third button gives index 2 and onChangeTab(3).
					if(state && checkedId != -1 && getActivity() instanceof OnChangeTab) {
						View child = group.findViewById(checkedId);
						int i = group.indexOfChild(child);
						((OnChangeTab)getActivity()).onChangeTab(i + 1);
					}
					state = true;
				}
			});
        }
        
		return v;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean(STATE_KEY, state);
    }
	
	@Override
    public void onDestroyView() {
    	Log.v(TAG, "onDestroyView");
    	super.onDestroyView();
    }

	public interface OnChangeTab{
		public void onChangeTab(int position);
		public void onMenuPress();
	}
    
    /**
     * Here position is the raw child index, while the listener reports index + 1. On tablets this
     * reads myTabs, which only onCreateView sets.
     */
    public void selectTab(int position) {
    	state = false;
    	if(!PremsetApplication.getInstance().isTabletSize()) {
    		if(position == 0) {
    			if(logo.getVisibility() != View.GONE)
    				logo.setVisibility(View.GONE);
    		} else if (logo.getVisibility() != View.VISIBLE) {
    			logo.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if(position == -1) {
        		if(logo.getVisibility() != View.GONE)
        			logo.setVisibility(View.GONE);
        		myTabs.clearCheck();
        	} else {
        		RadioButton rb = (RadioButton) myTabs.getChildAt(position);
        		if (logo.getVisibility() != View.VISIBLE) {
        			logo.setVisibility(View.VISIBLE);
        		}
        		//do not change myTabs if already checked
        		if (rb!=null && myTabs.getCheckedRadioButtonId() != rb.getId()) {
        			// Fires the listener while state is false, so the activity is not called back
        			// and state returns to true.
        			rb.toggle();
        		}
        	}
    	}
    	// no checked-change event is left to skip
    	state = true;
	}
}
