package com.calsatix.nnmclient;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The search history, one row per query, in the order of the list.
 */
public class SearchListAdapter extends ArrayAdapter<String> {

    public SearchListAdapter(Context context, ArrayList<String> items) {
        super(context, R.layout.list_item, items);
    }
}
