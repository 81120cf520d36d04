/*
 * Shows a search form, picking its layout by screen orientation, with sort and period drop-downs,
 * direction and scope radio buttons, and a list of past queries. Past queries are stored in shared
 * preferences under "strHistory" as one semicolon-joined string. The search button, the keyboard's
 * search action and a tap on a history row all call startSearch. startSearch moves the query to
 * the front of the stored history, turns the form into "key=value" strings and hands them, with
 * the scope flag, to the host through MainInterface. onAttach must run before onCreateView,
 * because view setup uses the stored context.
 */
package com.calsatix.nnmclient;

import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    private TextInputEditText searchView;
    private AutoCompleteTextView searchSort_list, menu_time_list;
    private TextInputLayout searchSort, menu_time;
    /**
     * The host context, cast in onAttach; a host that does not implement MainInterface fails there
     * with a ClassCastException.
     */
    private MainInterface mainInterface;
    private ListView right_list;
    private RadioButton radio_button_1, radio_button_2, rb_every_where, rb_current_cat;

    private Button buttonBottomSearch, buttonResetSearch;

    // History
    private ArrayList<String> _listParam;
    /**
     * Adapter of the history list, replaced on every reloadHistory; inside onCreateView a local
     * variable of the same name hides it.
     */
    private ArrayAdapter<String> adapter;

    private Context context;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        this.context = context;
        mainInterface = (MainInterface) context;
        super.onAttach(context);
    }

    /**
     * Only portrait returns true, so landscape and any other orientation value get the landscape
     * layout.
     */
    private boolean isPortraitOrientation() {
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) return true;
        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) return false;
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v;
        if (isPortraitOrientation()) v = inflater.inflate(R.layout.fragment_search, container, false);
        else v = inflater.inflate(R.layout.fragment_search_land, container, false);

        searchView = v.findViewById(R.id.textSearch);
        searchSort = v.findViewById(R.id.searchSort);
        menu_time = v.findViewById(R.id.menu_time);
        right_list = v.findViewById(R.id.right_list_view);

        searchSort_list = v.findViewById(R.id.searchSort_list);
        // This local adapter is reused for both drop-downs and hides the field that backs the
        // history list.
        ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(context, R.array.sortMethod, R.layout.auto_complete_item);
        searchSort_list.setAdapter(adapter);
        // Passing false as the filter flag shows the first entry as the default without opening
        // the suggestion drop-down.
        searchSort_list.setText((CharSequence) searchSort_list.getAdapter().getItem(0), false);

        // One TypedArray supplies the drop-down background for both fields and is recycled after
        // the second use, so it must not be read after that.
        TypedArray a = context.getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
        searchSort_list.setDropDownBackgroundDrawable(a.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));

        menu_time_list = v.findViewById(R.id.menu_time_list);
        adapter = ArrayAdapter.createFromResource(context, R.array.sortTime, R.layout.auto_complete_item);
        menu_time_list.setAdapter(adapter);
        menu_time_list.setText((CharSequence) menu_time_list.getAdapter().getItem(0), false);
        menu_time_list.setDropDownBackgroundDrawable(a.getDrawable(R.styleable.ViewStyle_vs6DropDownBackground));
        a.recycle();

        radio_button_1 = v.findViewById(R.id.radio_button_1);
        radio_button_2 = v.findViewById(R.id.radio_button_2);
        rb_every_where = v.findViewById(R.id.rb_every_where);
        rb_current_cat = v.findViewById(R.id.rb_current_cat);

        buttonBottomSearch = v.findViewById(R.id.buttonBottomSearch);
        buttonResetSearch = v.findViewById(R.id.buttonResetSearch);

        // Listeners
        buttonBottomSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startSearch(searchView.getText().toString());
            }
        });

        buttonResetSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSearch();
            }
        });

        // Returning false leaves the editor action unconsumed, so default handling still runs
        // after the search starts.
        searchView.setOnEditorActionListener((v1, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String strSearch = v1.getText().toString();
                startSearch(strSearch);
            }

            return false;
        });
        // Fills the history list from preferences and clears the query field, which assumes
        // searchView and right_list are already bound above.
        reloadHistory();

        return v;
    }

    /**
     * An empty query leaves the history untouched and sends no "nm" entry, but sort, direction and
     * period are still sent. Duplicates are checked against _listParam as last loaded by
     * reloadHistory.
     */
    public void startSearch(String strSearch) {
        ArrayList<String> strParams = new ArrayList<>();

        if (!strSearch.isEmpty()) {
            SharedPreferences sharedPrefs = getContext().getSharedPreferences("nnmcli", MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPrefs.edit();

            // New query goes first, previous history follows without duplicates
            String str_searchHistory = strSearch;
            // Drops every earlier copy of the query. Example: for query "abc" and a list of
            // ["xyz", "abc"], the stored value becomes "abc;xyz".
            for (int i = 0; i < _listParam.size(); i++) {
                if (!strSearch.equals(_listParam.get(i)))
                    str_searchHistory += ";" + _listParam.get(i);
            }

            ed.putString("strHistory", str_searchHistory);
            // apply writes asynchronously. The visible list is not refreshed here and keeps its
            // old order until reloadHistory runs again.
            ed.apply();

            strParams.add("nm=" + strSearch);
        }
        // The displayed sort text is turned back into the id at the same index in the resource
        // arrays.
        strParams.add("o=" + getSortIndex(searchSort.getEditText().getText().toString()));  // String sort
        // Direction is 1 when the first radio button is checked, otherwise 2; clearSearch checks
        // the second one, so 2 is the reset state.
        strParams.add("s=" + (radio_button_1.isChecked() ? 1 : 2));                         // UP or DOWN
        strParams.add("tm=" + getPeriodIndex(menu_time.getEditText().getText().toString()));  //String time

        // The flag is true when the "everywhere" scope is checked.
        mainInterface.setSearch(strParams, rb_every_where.isChecked());
    }

    /**
     * Restores the first drop-down entries, direction 2, the everywhere scope and an empty query;
     * the stored history is not changed.
     */
    public void clearSearch() {
        searchSort_list.setText((CharSequence) searchSort_list.getAdapter().getItem(0), false);
        menu_time_list.setText((CharSequence) menu_time_list.getAdapter().getItem(0), false);
        radio_button_1.setChecked(false);
        radio_button_2.setChecked(true);
        rb_every_where.setChecked(true);
        rb_current_cat.setChecked(false);
        searchView.setText("");
    }

    /**
     * Rebuilds _listParam from the stored string split on ";". An empty or absent value gives an
     * empty list.
     */
    public void reloadHistory() {

        SharedPreferences sharedPrefs = getContext().getSharedPreferences("nnmcli", MODE_PRIVATE);
        String strSearch = sharedPrefs.getString("strHistory", "");

        _listParam = new ArrayList<>();
        if (!strSearch.isEmpty()) {
            String[] strParams = strSearch.split(";");
            for (String str1 : strParams) {
                _listParam.add(str1);
            }
        }
        // A new adapter is created over the freshly built list on each call.
        adapter = new SearchListAdapter(this.context, _listParam);
        right_list.setAdapter(adapter);

        // Tapping a row runs that query again through startSearch, which also moves it to the
        // front of the stored history.
        right_list.setOnItemClickListener((arg0, arg1, position, arg3) -> startSearch(_listParam.get(position)));

        // Highlight the selected history row when navigating with keys
        right_list.setOnKeyListener((v, keyCode, event) -> {
            // Converts the selected adapter position into a child index among the on-screen rows.
            // Example: with the first visible row at position 5 and row 7 selected, child 2 turns
            // dark gray and the others become transparent; with no selection the result is
            // negative and no child matches.
            for (int i = 0; i < right_list.getChildCount(); i++) {
                if (i == right_list.getSelectedItemPosition() - right_list.getFirstVisiblePosition()) {
                    right_list.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                } else {
                    right_list.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }
            }
            // Returns false so the ListView still moves its selection on the key.
            return false;
        });

        searchView.setText("");
    }

    /**
     * Empty text maps to 0. Otherwise i is the index of the trimmed match in sortMethod and is
     * used to read sortMethod_id, so the text must be one of the entries and both arrays must have
     * the same order and length. Example: the second entry gives i = 1 and the parsed value of
     * sortMethod_id[1].
     */
    int getSortIndex(String str) {
        if (str.isEmpty()) {
            return 0;
        }
        String[] strSort = getResources().getStringArray(R.array.sortMethod);
        String[] strSortSet = getResources().getStringArray(R.array.sortMethod_id);
        int i = 0;
        for (String sort : strSort) {
            if (sort.trim().equals(str.trim())) {
                break;
            }
            i++;
        }
        return Integer.valueOf(strSortSet[i]);
    }

    /**
     * Works like getSortIndex but over sortTime and sortTime_id; empty text gives 0, and the text
     * must match an entry.
     */
    int getPeriodIndex(String str) {
        if (str.isEmpty()) {
            return 0;
        }

        String[] strSort = getResources().getStringArray(R.array.sortTime);
        String[] strSortSet = getResources().getStringArray(R.array.sortTime_id);
        int i = 0;
        for (String sort : strSort) {
            if (sort.trim().equals(str.trim())) {
                break;
            }
            i++;
        }
        return Integer.valueOf(strSortSet[i]);
    }
}
