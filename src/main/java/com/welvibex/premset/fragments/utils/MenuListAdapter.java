/*
 * Binds a list of title strings to drawer rows, putting each title in the R.id.title view of an
 * R.layout.menu_item row.
 */
package com.welvibex.premset.fragments.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welvibex.premset.R;

import java.util.List;

/**
 * The rows of the phone's navigation drawer.
 */
public class MenuListAdapter extends ArrayAdapter<String> {

    public MenuListAdapter(Context context, List<String> navMenuTitles) {
        super(context, R.layout.menu_item, R.id.title, navMenuTitles);
    }
}
