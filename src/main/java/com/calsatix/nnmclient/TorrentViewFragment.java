/*
 * Shows a scrolling list of tracker search results with pull-to-refresh and load-more paging.
 * Query parameters are kept as whole "key=value" strings in arrayParam, changed through setParam,
 * setParamText, delParam and clearParam. loadTorrentItems joins them into a query string, fetches
 * tracker.php in a BackgroundTask, turns the HTML into rows with parseTorrent and hands the rows
 * to TorrentItemsAdapter. A "start=" entry marks a next-page request, so those results are
 * appended instead of replacing the list. The session cookie in cookie_connection goes into each
 * request, is refreshed from each successful one, and is passed to ViewTorrentLink when a row is
 * tapped.
 */
package com.calsatix.nnmclient;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TorrentViewFragment extends Fragment {
    private Context context;
    private RecyclerView recViewTorrentList;
    private TorrentItemsAdapter torrentListAdapter;
    private MainInterface mainInterface;
    /**
     * Session cookie string. It starts empty, is replaced by the loader's cookie after each
     * successful fetch, and is reset to empty when a fetch throws.
     */
    private String cookie_connection = "";
    /**
     * Set true just before a load is handed to the background and false in onPostExecute. The
     * scroll listener checks it so that reaching the bottom again does not start a second page
     * load.
     */
    boolean isLoading=false;

    /**
     * Parameters are kept in insertion order. Deleted entries stay behind as empty strings, which
     * loadTorrentItems skips when it builds the query.
     */
    ArrayList<String> arrayParam=new ArrayList<>();


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static TorrentViewFragment newInstance() {

        return new TorrentViewFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host activity does not implement
        // MainInterface.
        mainInterface = (MainInterface) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.torrent_view, container, false);

        // Setup any handles to view objects here
        recViewTorrentList =  v.findViewById(R.id.recViewTorrentList);

        torrentListAdapter = new TorrentItemsAdapter(getActivity());

        recViewTorrentList.setAdapter(torrentListAdapter);

        final LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recViewTorrentList.setLayoutManager(layoutManager);

        torrentListAdapter.setOnTorrentListListener(new TorrentItemsAdapter.OnTorrentListListener() {
            @Override
            public void OnTorrentLinkClick(int pos) {
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recViewTorrentList.getLayoutManager());
                // Brings the tapped row into view before its detail screen opens.
                layoutManager.scrollToPosition(pos);

                TorrentItems torrentLink=torrentListAdapter.getTorrentLinkArrayList().get(pos);

                // The current cookie and the row object are passed as extras. Request code 11 is
                // the same value that ViewTorrentLink uses as its result code.
                Intent intent = new Intent(getActivity(), ViewTorrentLink.class);
                intent.putExtra("cookie",cookie_connection);
                intent.putExtra("TorrentLink",torrentLink);
                startActivityForResult(intent, 11);
            }

            @Override
            public void OnTorrentLinkLongClick(int pos) {

            }

            @Override
            public void OnTorrentLinkKeyEvent(int pos) {

            }
        });

        final SwipeRefreshLayout mSwRefresh = v.findViewById(R.id.swipe_refresh_layout);
        mSwRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is hidden at once, so it does not track the load. No start= entry
                // survives a previous load, so a refresh replaces the list from the first page.
                mSwRefresh.setRefreshing(false);
                loadTorrentItems();
            }
        });

        recViewTorrentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Layout passes and purely horizontal scrolls report a dy of 0 and are ignored.
                if (dy == 0) return;

                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if(!isLoading) {
                    // Fires when the last row is completely visible. For example, with 50 rows
                    // shown, reaching position 49 sets start=50 and requests the next page.
                    if (mLayoutManager != null && mLayoutManager.findLastCompletelyVisibleItemPosition() == torrentListAdapter.getItemCount() -1) {
                        // The next page starts after the rows already shown.
                        setParam("start=", String.valueOf(torrentListAdapter.getItemCount()));
                        loadTorrentItems();
                    }
                }
            }
        });

        // The first load uses whatever parameters were set before the view was created.
        loadTorrentItems();

        return v;

    }

    /**
     * Every entry that contains key anywhere in its text is replaced with key+value. If no entry
     * contains it, key+value is appended. For example, ["nm=abc"] with setParam("start=","50")
     * becomes ["nm=abc","start=50"].
     */
    public void setParam(String key,String value){
        Boolean bFound=false;
        for(int i=0;i<arrayParam.size();i++) {
            if (arrayParam.get(i).indexOf(key) != -1) {
                arrayParam.set(i, key + value);
                bFound=true;
            }
        }
        if(!bFound) arrayParam.add(key+value);
    }

    public void setParamText(String strParam){
        // Text without "=" throws ArrayIndexOutOfBoundsException. For "a=b=c" the split gives
        // three parts and only "a=b" is stored.
        String[] strPar=strParam.split("=");
        setParam(strPar[0]+"=",strPar[1]);
    }

    /**
     * Matching entries are blanked rather than removed, so the positions of the other entries stay
     * the same.
     */
    public void delParam(String key){
        for(int i=0;i<arrayParam.size();i++) {
            if (arrayParam.get(i).indexOf(key) != -1) {
                arrayParam.set(i, "");
            }
        }
    }

    public void clearParam(){
        arrayParam.clear();
    }

    /**
     * Returns true only when the active network is connected or connecting. A missing service or
     * no active network counts as offline.
     */
    public boolean checkInternet(){
        ConnectivityManager connectionManager = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if(connectionManager==null)return false;

        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();

        if(networkInfo!=null) {
            if (networkInfo.isConnectedOrConnecting()) {
                return true;
            }
        }

        return false;
    }

    public void loadTorrentItems()
    {
        String param="";

        // Non-empty entries are joined with "&". For example, ["nm=abc","","start=50"] gives
        // "nm=abc&start=50".
        for(String ss:arrayParam){
            if(ss.isEmpty())continue;
            if(param.isEmpty()) {
                param += ss;
            }else {
                param += "&"+ss;
            }
        }

        // A "start=" offset asks for the next page, whose rows are appended. It is sent once,
        // so the next load starts from the first page again.
        final boolean nextPage = ("&" + param).contains("&start=");
        delParam("start=");

        // The start= entry is already blanked at this point, so an offline paging attempt does not
        // leave a stale offset behind.
        if(!checkInternet()) {
            Toast.makeText(context,"Отсутствует соединение с интернетом", Toast.LENGTH_SHORT).show();
            return;
        }

        isLoading = true;
        final String finalParams;
        // The "?" is added only when parameters exist. For example, "nm=abc" becomes "?nm=abc",
        // and an empty param gives an empty query.
        if(!param.isEmpty()) finalParams="?"+param;
        else finalParams="";

        new BackgroundTask(getActivity()) {
            ArrayList<TorrentItems> itemsArrayList=new ArrayList<>();
            @Override
            public void doInBackground() {
                LoadData loadData=new LoadData(context);
                loadData.setAccessMethod("tracker.php");
                loadData.setQuery(finalParams);
                loadData.setCookieStr(cookie_connection);
                String strHTML="";

                // If the fetch throws, the cookie is cleared and itemsArrayList stays empty.
                try {
                    strHTML=loadData.run();
                } catch (IOException|IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    cookie_connection="";
                    return;
                }

                // The loader's cookie after the request is kept, so later loads and the detail
                // screen reuse the same session.
                cookie_connection=loadData.getCookieStr();

                itemsArrayList=parseTorrent(strHTML);
            }

            @Override
            public void onPostExecute() {
                isLoading = false;
                // On the paging path, the page counter advances only when rows came back, and the
                // rows are appended to the existing list.
                if (nextPage) {
                    if (itemsArrayList.size() > 0) torrentListAdapter.setCurrPage(torrentListAdapter.getCurrPage() + 1);
                    torrentListAdapter.addAll(itemsArrayList);
                    return;
                }
                // An empty result on a full load opens settings through the host. The empty list
                // is still applied to the adapter below.
                if(itemsArrayList.size()==0){
                    mainInterface.openSettings();
                }

                torrentListAdapter.setCurrPage(0);
                torrentListAdapter.setTorrentLinkArrayList(itemsArrayList);
                torrentListAdapter.myNotifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Each regex match is one table row whose class value is drawn from the character class
     * written as [prow1|prow2], which accepts prow1 and prow2. Groups 1–8 fill the category link
     * and name, item link and title, download link, size, seeders and peers. The date comes from
     * the cell that follows the date label. Rows that don't fit the pattern are skipped, so HTML
     * with no matching rows gives an empty list.
     */
    public ArrayList<TorrentItems> parseTorrent(String strHTML){

        Pattern p = Pattern.compile("<tr class=\"[prow1|prow2]+\">[\\S\\s]*?class=\"gen\"[\\s\\S]*?=\"([\\s\\S]*?)\">([\\S\\s]*?)<[\\S\\s]*?href=\"([\\s\\S]*?)\">([\\S\\s]*?)<\\/a[\\S\\s]*?<a href=\"([\\S\\s]*?)\"[\\S\\s]*?<td[\\S\\s]*?>([\\S\\s]*?)<\\/td>[\\S\\s]*?<td[\\S\\s]*?>([\\S\\s]*?)<\\/td>[\\S\\s]*?<td[\\S\\s]*?>([\\s\\S]*?)<\\/td>[\\S\\s]*?<td[\\S\\s]*?>([\\s\\S]*?)<\\/td>[\\S\\s]*?Добавлено[\\S\\s]*?>([\\S\\s]*?)<\\/td>");
        Matcher m = p.matcher(strHTML);
        ArrayList<TorrentItems> strArray=new ArrayList<>();

        while (m.find()) {
            TorrentItems torrentLink=new TorrentItems();
            torrentLink.setCategoryLink(m.group(1));
            torrentLink.setCategoryName(m.group(2));
            torrentLink.setLink(m.group(3));
            torrentLink.setTitle(m.group(4));
            torrentLink.setDownloadLink(m.group(5));
            torrentLink.setSize(m.group(6));
            torrentLink.setSeeders(m.group(7));
            torrentLink.setPeers(m.group(8));
            torrentLink.setDate(m.group(10));

            strArray.add(torrentLink);
        }

        return strArray;
    }

    public void setRefreshFont(){
        // Every row is rebuilt by dropping the RecyclerView's child views and then notifying the
        // adapter.
        recViewTorrentList.removeAllViews();
        torrentListAdapter.myNotifyDataSetChanged();
    }

    public String getCookieConnection(){
        return cookie_connection;
    }

    public void clearCookieConnection(){
        // After this, the next request is sent without a session cookie.
        cookie_connection="";
    }
}
