/*
 * Lists the user's saved torrents and lets the user open them or wipe them. The list is read as a
 * JSON array of TorrentItems from the "strFavouritites" string in the "nnmcli" preferences.
 * reloadAdapter fills two lists in the same order: arrayListT gets the items and the adapter gets
 * one HTML-styled row for each, so a row position indexes both. A tap, or Enter or D-pad center on
 * a selected row, starts ViewTorrentLink with the cookie and the item under request code 11. When
 * that screen returns, onActivityResult rebuilds the list from preferences and allows key
 * launching again. The clear menu action empties the stored string after a confirmation dialog.
 */
package com.calsatix.nnmclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Favority extends AppCompatActivity {

    private ListView listViewFavourities;
    private ArrayAdapter<Spanned> adapter;
    /**
     * Holds the items in the same order as the adapter rows, so a clicked or selected position can
     * be used directly as an index here.
     */
    private  ArrayList<TorrentItems> arrayListT;
    public String torrentHostName;
    private  String cookie_connection = "";
    /**
     * Set when a key press starts the detail screen, so further Enter events cannot start a second
     * one; only onActivityResult for request 11 sets it back to false.
     */
    private Boolean keyClick = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sPref = getSharedPreferences("nnmcli", MODE_PRIVATE);
        Boolean useLT = sPref.getBoolean("useLT", false);
        // The theme has to be applied before super.onCreate and setContentView, or the light style
        // would not affect the inflated views.
        if(useLT)
            setTheme(R.style.AppThemeLight);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourity);
        Intent intent = getIntent();
        // getStringExtra returns null when the caller sent no "cookie" extra; the value is only
        // passed on to ViewTorrentLink.
        cookie_connection = intent.getStringExtra("cookie");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.favourity);
        final ListView listViewFavourities = findViewById(R.id.ListViewFavourities);
        // The adapter must exist before reloadAdapter runs, because that method clears it and adds
        // rows to it.
        adapter=new ArrayAdapter<>(Favority.this,R.layout.list_item);
        reloadAdapter();
        listViewFavourities.setAdapter(adapter);
        listViewFavourities.setLongClickable(true);
        listViewFavourities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Child views are only the visible rows, so child i shows adapter position
                // getFirstVisiblePosition() + i; with the first visible row at 5 and a tap on
                // position 7, child 2 turns dark gray and the rest become transparent.
                for (int i=0;i<listViewFavourities.getChildCount();i++) {
                    if(position - listViewFavourities.getFirstVisiblePosition() == i )
                        listViewFavourities.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                    else
                        listViewFavourities.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }
                // Relies on reloadAdapter having added items and rows in the same order.
                TorrentItems ti = arrayListT.get(position);
                Intent intent = new Intent(Favority.this, ViewTorrentLink.class);
                intent.putExtra("cookie", cookie_connection);
                intent.putExtra("TorrentLink", ti);
                // Request code 11 is the only code onActivityResult reacts to.
                startActivityForResult(intent, 11);
            }
        });
        listViewFavourities.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only acts when the ListView has a keyboard or D-pad selection; without one,
                // every key falls through to the ListView.
                View selectedView = ((ListView) v).getSelectedView();
                if( selectedView != null) {
                    for (int i=0;i<listViewFavourities.getChildCount();i++) {
                        if(i == listViewFavourities.getSelectedItemPosition() - listViewFavourities.getFirstVisiblePosition())
                            listViewFavourities.getChildAt(i).setBackgroundColor(Color.DKGRAY);
                        else
                            listViewFavourities.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                    if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||  event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)  && !keyClick) {
                        keyClick = true;
                        TorrentItems ti = arrayListT.get(listViewFavourities.getSelectedItemPosition());
                        Intent intent = new Intent(Favority.this, ViewTorrentLink.class);
                        intent.putExtra("cookie", cookie_connection);
                        intent.putExtra("TorrentLink", ti);
                        startActivityForResult(intent, 11);
                        // Consumed, so the ListView does not click the row again on key up.
                        return true;
                    }
                }
                // Returning false leaves other keys to the ListView, so D-pad navigation and
                // selection still work.
                return false;
            }
        });
    }
    /**
     * Rebuilds both lists from scratch on each call. An empty stored string, as written by the
     * clear action, leaves both lists empty.
     */
    public  void reloadAdapter() {
       arrayListT = new ArrayList<>();
        adapter.clear();
        SharedPreferences sPref = getSharedPreferences("nnmcli", MODE_PRIVATE);
        String s = sPref.getString("strFavouritites","");
        if (!s.isEmpty()) {
            Gson gson = new Gson();
            // Gson throws if the stored text is not a valid JSON array of TorrentItems, and
            // nothing here catches that.
            TorrentItems[] favourites = gson.fromJson(s, TorrentItems[].class);
            for (TorrentItems torrentItems : favourites) {
                arrayListT.add(torrentItems);
                // Each row shows the date, title and bold size, each in its own font color. The
                // fields go into the HTML unescaped, so any markup inside them is rendered.
                String str = "<font color=\"#FFA500\">" + torrentItems.getDate() + "</font>  ";
                str += "<font color=\"#F5FFFA\">" + torrentItems.getTitle() + "</font> ";
                str += "<font color=\"#87CEFA\"><b>" + torrentItems.getSize() + "</b></font> ";
                adapter.add(Html.fromHtml(str));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes leave the list and the key flag unchanged.
        if (requestCode == 11) {
          reloadAdapter();
          keyClick = false;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.favority_menu, menu);
        // Tints every menu icon with the theme's vs9IconTint attribute, falling back to
        // colorAccent1. mutate() gives each drawable its own state, so the filter does not reach
        // other users of the same icon resource.
        TypedArray a = getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
        Drawable drawable;
        for (int i = 0; i < menu.size(); i++) {
            drawable = menu.getItem(i).getIcon();
            if (null  !=  drawable) {
                drawable.mutate();
                drawable.setColorFilter(a.getColor(R.styleable.ViewStyle_vs9IconTint, getResources().getColor(R.color.colorAccent1)), PorterDuff.Mode.SRC_ATOP);
            }
        }
        a.recycle();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                super.finish();
                return super.onOptionsItemSelected(item);
            case R.id.action_clear:
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Избранное");
                alertDialog.setMessage("Очистить избранное полностью?");
                alertDialog.setPositiveButton("Очистить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sPref = getSharedPreferences("nnmcli", MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        // Stores an empty string, which reloadAdapter reads as "no favourites";
                        // only the adapter rows are cleared on screen.
                        ed.putString("strFavouritites", "");
                        ed.apply();
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
                alertDialog.setNegativeButton("Не очищать", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setCancelable(true);
                alertDialog.create().show();
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly instead of using the default back handling.
        super.finish();
    }
}
