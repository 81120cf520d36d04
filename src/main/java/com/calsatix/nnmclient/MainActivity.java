/*
 * Hosts the torrent list, a right-hand search panel and a left drawer whose menu is built from a
 * bundled JSON group tree plus favorites kept in shared preferences. onCreate sets the theme,
 * sizes the search panel, places the two fragments, loads the JSON into drawer_menu and then
 * builds the top-level menu. Later, menu_array and the adapter are replaced together whenever the
 * user drills into a group or the drawer closes. Drawer taps, voice results and search requests
 * all end by setting parameters on the fragment in content_frame and calling loadTorrentItems. The
 * "nnmcli" preferences file is shared with the adapter for favorites and with afterSettings for
 * theme and server changes.
 */
package com.calsatix.nnmclient;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements MainInterface {
    private DrawerLayout mDrawerLayout;
    private ListView listView;
    private ActionBarDrawerToggle mDrawerToggle;
    private FrameLayout rightFrame;
    private MenuGroupAdapter adapter;
    private BottomSheetDialog bottomSheetDialog;
    /**
     * finishActivity is true only during the 3-second window after a first Back press; canBack is
     * set after a search so that the next Back resets the list instead of counting toward exit.
     */
    private Boolean finishActivity = false, canBack = false;
    private String cookie_connection;
    /**
     * Full flat list of groups parsed from the raw JSON; every drawer level is a filtered view of
     * it, so it must be loaded before any menu is built.
     */
    private GroupItems[] drawer_menu;
    /**
     * Entries of the drawer level on screen; click positions index into this list, so it is always
     * replaced together with the adapter.
     */
    private ArrayList<GroupItems> menu_array;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme is read and applied before super.onCreate, because the views are inflated with
        // the theme active at that point; afterSettings relies on this when it calls recreate.
        boolean useLT = getSharedPreferences("nnmcli", MODE_PRIVATE).getBoolean("useLT", false);
        if (useLT){
            setTheme(R.style.AppThemeLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, new Bundle());
        //findViewById
        mDrawerLayout = findViewById(R.id.drawer_layout);
        rightFrame = findViewById(R.id.right_frame_content);
        listView = findViewById(R.id.list_view_drawer);
        ViewGroup.LayoutParams params = rightFrame.getLayoutParams();
        // The search panel width is fixed in dp and converted to pixels: at density 2.0 it is 480
        // px in portrait and 960 px otherwise.
        if (isPortraitOrientation()){
            params.width = (int) (240 * getResources().getDisplayMetrics().density);
        } else {
            params.width = (int) (480 * getResources().getDisplayMetrics().density);
        }
        rightFrame.setLayoutParams(params);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setTitle("NNM Club");
        // Fragments are placed before any handler can run, because later code casts whatever sits
        // in content_frame and right_frame_content.
        initContentWithFirstFragment();
        // drawer_menu must be filled before loadMainMenu runs at the end of onCreate, since
        // getGroupItemsArrayList filters it.
        drawer_menu = getGroupItems();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The last five entries of every level are fixed (divider, Search, Favorites,
                // divider, Settings), so actions are found by counting from the end: with 12
                // entries, position 11 is Settings, 9 is Favorites and 8 is Search.
                if (position == adapter.getSize() - 1) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                    settingsBottomDialog();
                    return;
                }
                if (position == adapter.getSize() - 3) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                    // The cookie held by the list fragment is passed to the favorites screen as
                    // the intent extra "cookie".
                    String cookie = ((TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).getCookieConnection();
                    Intent intent = new Intent(MainActivity.this, Favority.class);
                    intent.putExtra("cookie", cookie);
                    startActivity(intent);
                    return;
                }
                if (position == adapter.getSize() - 4) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                    openSearchDialog();
                    return;
                }
                // Entries with group 0, such as the favorite copies added by
                // getGroupItemsArrayList, open their forum directly; any other entry, including
                // the back entry, replaces the list with the level built from its id.
                if (menu_array.get(position).group == 0) {
                    clickMenuGroup(position);
                    mDrawerLayout.closeDrawer(Gravity.START);
                    return;
                }
                // A fresh adapter with the same listener wiring as loadMainMenu is needed because
                // the callbacks act on positions in the new menu_array.
                menu_array = getGroupItemsArrayList(menu_array.get(position).id);
                adapter = new MenuGroupAdapter(MainActivity.this, menu_array);
                adapter.setOnImageButtonListener(new MenuGroupAdapter.OnImageButtonListener() {
                    @Override
                    public void OnImageButtonClick(int position) {
                        setFavorites(position);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void OnItemsButtonClick(int position) {
                        clickMenuGroup(position);
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }
                });
                listView.setAdapter(adapter);
                return;
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle( this, mDrawerLayout, R.string.open_dr, R.string.close_dr)
        {

            // Closing the drawer always returns it to the top level, so a submenu opened earlier
            // is not shown the next time it opens.
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
                loadMainMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();
        //Загружаем меню
        loadMainMenu();
    }

    /**
     * Resets the drawer to the top level (parent id 0); the favorite callback toggles the entry
     * and calls notifyDataSetChanged so each row's popup is rebuilt with the new state, and the
     * open callback loads the forum and closes the drawer.
     */
    public void loadMainMenu() {
        menu_array = getGroupItemsArrayList(0);
        adapter = new MenuGroupAdapter(this, menu_array);
        adapter.setOnImageButtonListener(new MenuGroupAdapter.OnImageButtonListener() {
            @Override
            public void OnImageButtonClick(int position) {
                setFavorites(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void OnItemsButtonClick(int position) {
                clickMenuGroup(position);
                mDrawerLayout.closeDrawer(Gravity.START);
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Only ORIENTATION_PORTRAIT yields true; landscape and an undefined orientation both yield
     * false and so get the wider panel.
     */
    private boolean isPortraitOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true; // portrait
        } else if (!(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            // ignore
        } // landscape
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Icons are tinted with the theme's vs9IconTint attribute, falling back to colorAccent1,
        // so both themes share one menu resource; mutate keeps the tint off other users of the
        // same drawable, and the TypedArray is recycled after the loop.
        TypedArray style = getTheme().obtainStyledAttributes(R.styleable.ViewStyle);

        for (int i = 0; i < menu.size(); i++){
            MenuItem menuItem = menu.getItem(i);
            Drawable drawable = menuItem.getIcon();
            if(drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(style.getColor(R.styleable.ViewStyle_vs9IconTint, getResources().getColor(R.color.colorAccent1)), PorterDuff.Mode.SRC_ATOP);
            }
        }
        style.recycle();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button first; only other items reach the switch.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_voice_search:
                // Request code 1 is matched in onActivityResult; if no speech recognizer is
                // installed a toast is shown instead.
                Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "ru-RU");
                try { startActivityForResult(voice, 1); } catch (ActivityNotFoundException a) { Toast.makeText(this, getString(R.string.error_voice_search), Toast.LENGTH_SHORT).show(); }
                return true;
            case R.id.reload:
                ((TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame)).loadTorrentItems();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns false when there is no active network, otherwise whether it is connected or in the
     * middle of connecting.
     */
    public boolean checkInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the first recognition result is used, and it is handed to the search fragment in
        // the right-hand panel.
        if ((requestCode == 1) && (resultCode == RESULT_OK) && (intent != null)) {
            ArrayList<String> res = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String inSpeech = res.get(0);
            ((SearchFragment) getSupportFragmentManager().findFragmentById(R.id.right_frame_content)).startSearch(inSpeech);
        }
    }

    public void openSearchDialog(){
        mDrawerLayout.openDrawer(rightFrame);
    }

    /**
     * Toggles the entry's id in one preference string of "!id!" tokens; the delimiters keep id 1
     * from matching "!12!". Example: with "!12!!40!", toggling 12 leaves "!40!" and toggling 7
     * gives "!12!!40!!7!".
     */
    public void setFavorites(int position) {
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("nnmcli", MODE_PRIVATE);
        String favorityMenu = sharedPrefs.getString("favorityMenu", "");
        if (favorityMenu.indexOf("!"+menu_array.get(position).id+"!") == -1) {
            favorityMenu += "!"+menu_array.get(position).id+"!";
        } else {
            favorityMenu = favorityMenu.replace("!"+menu_array.get(position).id+"!","");
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("favorityMenu", favorityMenu);
        editor.apply();
    }

    /**
     * Entries whose parent_id is 6666 are sent as a "c=" parameter and all others as "f=", with
     * the entry id as text, so id 24 under parent 6666 gives c=24. clearParam runs before setParam
     * and the reload.
     */
    public void clickMenuGroup(int position) {
        String f = "f=";
        if (menu_array.get(position).parent_id == 6666) f = "c=";
        String f_s = menu_array.get(position).id+"";
        TorrentViewFragment torrentViewFragment = ((TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame));
        torrentViewFragment.clearParam();
        torrentViewFragment.setParam(f, f_s);
        torrentViewFragment.loadTorrentItems();
    }

    /**
     * Builds one drawer level in a fixed order: for a non-zero id a back entry and a divider, then
     * every item whose parent_id equals id, a divider, each favorite, a divider, Search,
     * Favorites, a divider and Settings. The onItemClick handler relies on these last five entries
     * to find its fixed actions.
     */
    public ArrayList<GroupItems> getGroupItemsArrayList(int id) {
        ArrayList<GroupItems> array = new ArrayList<GroupItems>();
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("nnmcli", MODE_PRIVATE);
        String favorityMenu = sharedPrefs.getString("favorityMenu", "");

        if (id != 0) {
            for (GroupItems item : drawer_menu) {
                if (item.id == id) {
                    // The back entry gets the opened group's parent id as both of its first two
                    // constructor arguments; tapping it rebuilds the list from its id, which leads
                    // back one level.
                    array.add(new GroupItems(item.parent_id, item.parent_id, "Назад", 4));
                }
            }
            // Dividers use 8888 for both ids and group 2, which the adapter draws as a bare
            // separator.
            array.add(new GroupItems(8888,8888,"-",2));
        }
        for (GroupItems item : drawer_menu) {
            if (item.parent_id == id) {
                array.add(item);
            }
        }
        array.add(new GroupItems(8888,8888,"-",2));
        for (GroupItems item : drawer_menu) {
            if (favorityMenu.indexOf("!"+item.id+"!") != -1) {
                // Favorites are copied with group 0, so tapping them opens the forum rather than
                // drilling in, whatever their group in the JSON.
                array.add(new GroupItems(item.parent_id, item.id, item.name, 0));
            }
        }
        array.add(new GroupItems(8888,8888,"-",2));
        // For group 3 entries the id slot holds a drawable resource id, which the adapter shows as
        // the row icon.
        array.add(new GroupItems(8888,getResources().getIdentifier("img_search", "drawable", getPackageName()),"Поиск",3));
        array.add(new GroupItems(8888,getResources().getIdentifier("img_favority", "drawable", getPackageName()),"Избранное",3));
        array.add(new GroupItems(8888,8888,"-",2));
        array.add(new GroupItems(8888,getResources().getIdentifier("img_settings", "drawable", getPackageName()),"Настройки",3));
        return array;
    }

    /**
     * Reads the raw group_menu resource into a buffer sized by available(), decodes it as UTF-8
     * and lets Gson map it to an array; on an IOException the error is printed and an empty string
     * is parsed.
     */
    public GroupItems[] getGroupItems() {
        String json = "";
        try {
            InputStream is = getResources().openRawResource(R.raw.group_menu);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new Gson().fromJson(json, GroupItems[].class);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle is kept in step with configuration changes here and with the restored
        // drawer state in onPostCreate.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * Each transaction is executed at once so that findFragmentById on content_frame and
     * right_frame_content works as soon as this method returns.
     */
    public void initContentWithFirstFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        TorrentViewFragment torrentViewFragment = TorrentViewFragment.newInstance();
        fragmentManager.beginTransaction().replace(R.id.content_frame, torrentViewFragment, "TorrentViewFragment").addToBackStack("TorrentViewFragment").commit();
        getSupportFragmentManager().executePendingTransactions();
        SearchFragment searchFragment = SearchFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.right_frame_content, searchFragment,"SearchFragment").addToBackStack("SearchFragment").commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void afterSettings() {
        TorrentViewFragment torrentViewFragment = ((TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame));
        torrentViewFragment.setRefreshFont();

        SharedPreferences sharedPrefs = getSharedPreferences("nnmcli", MODE_PRIVATE);
        String sharedPrefs_serverLink = sharedPrefs.getString("serverLink", "");
        String sharedPrefs_old_serverLink = sharedPrefs.getString("old_serverLink", "");
        String sharedPrefs_mirrorName = sharedPrefs.getString("mirrorName", "");
        String sharedPrefs_old_mirrorName = sharedPrefs.getString("old_mirrorName", "");
        Boolean sharedPrefs_useLT = sharedPrefs.getBoolean("useLT", false);
        Boolean sharedPrefs_old_useLT = sharedPrefs.getBoolean("olduseLT", false);
        // olduseLT is written before recreate so that a later call does not see the same switch
        // and recreate again.
        if (sharedPrefs_old_useLT != sharedPrefs_useLT) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("olduseLT", sharedPrefs_useLT);
            editor.apply();
            recreate();
        }
        if (!sharedPrefs_old_serverLink.equals(sharedPrefs_serverLink) || !sharedPrefs_old_mirrorName.equals(sharedPrefs_mirrorName)) {
            torrentViewFragment.clearCookieConnection();
            torrentViewFragment.loadTorrentItems();
        }
    }

    /**
     * Any exception thrown while showing the sheet is printed and the sheet is simply not shown.
     */
    public void settingsBottomDialog() {
        BottomSheetSettings bottomSheet = new BottomSheetSettings();
        try {
            bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the index of the first element of o whose trimmed text equals str trimmed, so "b"
     * matches at index 1 of ["a", " b "]; an empty str gives 0 and no match gives the element
     * count. o must iterate over Strings.
     */
    int getArrayIndex(Object o, String str){
        if(str.isEmpty()){
            return 0;
        }
        int i=0;
        for(Object s : (Iterable<?>) o){
            if(((String) s).trim().equals(str.trim())){
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Uses the focused view's window token; when nothing has focus a new detached view is used
     * instead.
     */
    public static void hideKeyboard(@NonNull Activity activity) {
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void setSearch(ArrayList<String> searchStr, Boolean isCategory) {
        mDrawerLayout.closeDrawer(Gravity.END);
        hideKeyboard(this);
        TorrentViewFragment torrentViewFragment = ((TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame));
        if (isCategory) {
            torrentViewFragment.clearParam();
        }
        for (String s : searchStr) {
            torrentViewFragment.setParamText(s);
        }
        torrentViewFragment.loadTorrentItems();
        ((SearchFragment) getSupportFragmentManager().findFragmentById(R.id.right_frame_content)).reloadHistory();
        canBack = true;
    }

    @Override
    public void setCanBack() {
    }

    @Override
    public void openSettings() {
        settingsBottomDialog();
    }

    /**
     * Back first undoes an active search; otherwise it needs two presses within 3000 ms to finish,
     * the first one showing a toast and setting finishActivity, which the delayed task clears
     * again.
     */
    @Override
    public void onBackPressed() {
        if (canBack) {
            TorrentViewFragment torrentViewFragment = ((TorrentViewFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame));
            torrentViewFragment.clearParam();
            torrentViewFragment.loadTorrentItems();
            canBack = false;
            return;
        }
        if (finishActivity) {
            super.finish();
        } else {
            Toast.makeText(this, getString(R.string.pressAgainToExit), Toast.LENGTH_SHORT).show();
            finishActivity = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishActivity = false;
                }
            }, 3000);
        }
    }
}
