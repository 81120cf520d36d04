/*
 * Shows the details of one tracker entry passed in by intent. It fetches the entry's page with the
 * session cookie and regex-parses the first post into an InfoMovie: info lines, rating, poster,
 * screenshots and magnet link. Later posts are collected as comments, and everything is shown in a
 * tabbed ViewPager built in onPostExecute. onPostExecute expects menu to have been set by
 * onCreateOptionsMenu. Favourites are a Gson JSON array of TorrentItems under one
 * SharedPreferences key, matched by title and toggled by the star item. Leaving by Up or Back
 * returns result code 11.
 */
package com.calsatix.nnmclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ViewTorrentLink extends AppCompatActivity {
    private Context context;
    /**
     * cookie_connection arrives in the intent and is replaced by the loader's cookie after the
     * fetch. strProxyURL is removed from every place it appears in the page before parsing.
     */
    private String cookie_connection="",strProxyURL;
    private TorrentItems torrentLink;
    private InfoMovie infoMovie;

    private Menu menu;
    /**
     * Tracks whether an entry with torrentLink's title is stored in favourites. It is set in
     * onPostExecute and flipped by the star item.
     */
    private Boolean isFavourite=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView inflate any views, so
        // the light-theme flag is read first.
        SharedPreferences preferences = getSharedPreferences("nnmcli", Context.MODE_PRIVATE);
        Boolean useLT=preferences.getBoolean("useLT",false);
        if(useLT)
            setTheme(R.style.AppThemeLight);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        cookie_connection=intent.getStringExtra("cookie");
        torrentLink=(TorrentItems)intent.getSerializableExtra("TorrentLink");

        setContentView(R.layout.activity_view_torrent_link);

        setTitle("");

        new BackgroundTask(this) {
            @Override
            public void doInBackground() {
                String strHTML;
                LoadData loadData = new LoadData(getApplicationContext());
                loadData.setAccessMethod("");
                loadData.setQuery(torrentLink.getLink());

                loadData.setCookieStr(cookie_connection);
                // If the fetch throws, parseMovie never runs and infoMovie stays null.
                // onPostExecute then shows a toast instead of tabs.
                try {
                    strHTML = loadData.run();
                } catch (IOException|IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    return;
                }

                cookie_connection = loadData.getCookieStr();
                strProxyURL = loadData.getProxyUrl();

                parseMovie(strHTML.replace(strProxyURL,""));

            }

            // Each postbody div, up to the end of its line, is one post. While countPattern is 0
            // the post is parsed into infoMovie. The inner loop raises countPattern past the first
            // bold label and the increment at the end of the block raises it again, so every later
            // post goes whole into the comments list.
            void parseMovie(String strHTML){
                int countPattern=0;
                infoMovie=new InfoMovie();

                ArrayList<String> arrayScreenThumbs=new ArrayList<>();
                ArrayList<String> arrayInfo=new ArrayList<>();
                ArrayList<String> arrayScreenLinks=new ArrayList<>();
                ArrayList<String> arrayComments=new ArrayList<>();

                Pattern p = Pattern.compile("<div class=\"postbody\"[\\S\\s]*?>([\\S\\s]*?)\\n");
                Matcher mPost = p.matcher(strHTML);
                while (mPost.find()) {
                    if(countPattern==0) {
                        String str = mPost.group(1);
                        str = str.replace("<br>", "");
                        str = str.replace("<br />", "");

                        // Each match pairs a bold label (group 1) with the text up to the next tag
                        // (group 2). The first match is skipped, and labels containing the
                        // screenshot heading are left out of the info lines.
                        p = Pattern.compile("<span style=\"font-weight[\\s\\S]*?\">([\\S\\s]*?)<[\\S\\s]*?>([\\S\\s]*?)<");
                        Matcher m = p.matcher(str);
                        arrayInfo.clear();

                        // getKP makes a blocking HTTP request. When it returns a rating line, that
                        // line goes first in the info list.
                        String strKP=getKP(str);
                        if(!strKP.isEmpty()){
                            arrayInfo.add(strKP);
                        }

                        countPattern = 0;
                        while (m.find()) {
                            if (countPattern == 0) {
                                countPattern++;
                                continue;
                            }

                            if (m.group(1).indexOf("Скриншот") != -1) continue;

                            arrayInfo.add("<b>" + m.group(1) + "</b> " + m.group(2) + "<br/>");
                        }
                        infoMovie.setInfoMovieList(arrayInfo);

                        // The poster is the title attribute of the first postImg element in the
                        // post.
                        p = Pattern.compile("postImg[\\s\\S]*?title=\"([\\S\\s]*?)\">");
                        m = p.matcher(str);
                        if (m.find()) {
                            infoMovie.setLinkPoster(m.group(1));
                        }

                        // Screenshots are searched only from the screenshot heading up to the
                        // closing td. Thumbnails come from postImg titles and full-size links from
                        // anchors, and both are URL-decoded.
                        p = Pattern.compile("Скриншот[\\S\\s]*?<([\\s\\S]*?)<\\/td");
                        m = p.matcher(str);
                        if (m.find()) {
                            str = m.group(1);

                            p = Pattern.compile("postImg[\\s\\S]*?title=\"([\\S\\s]*?)\">");
                            m = p.matcher(str);
                            while (m.find()) {
                                String st;
                                try {
                                    st = URLDecoder.decode(m.group(1), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                arrayScreenThumbs.add(st);
                            }

                            p = Pattern.compile("a href=\"([\\S\\s]*?)\"");
                            m = p.matcher(str);
                            while (m.find()) {
                                String st;
                                try {
                                    st = URLDecoder.decode(m.group(1), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                                // A link is skipped only when the redirect prefix is at its very
                                // start. The same text later in the link does not skip it.
                                if (st.indexOf("nnmclub.ro/?q=") == 0) continue;
                                arrayScreenLinks.add(st);
                            }
                        }

                        // The whole page is searched here, not just the post. For example, page
                        // text "...btih:ABC&dn=x\"" captures ":ABC&dn=x" and yields
                        // "magnet:?xt=urn:btih:ABC&dn=x".
                        p = Pattern.compile("magnet[\\S\\s]*?btih([\\S\\s]*?)\"");

                        m = p.matcher(strHTML);
                        if (m.find()) {
                            infoMovie.setMagnetLink("magnet:?xt=urn:btih" + m.group(1));
                        }

                        infoMovie.setNameMovie(torrentLink.getTitle().trim());

                        infoMovie.setScreenShotsThumb(arrayScreenThumbs);
                        infoMovie.setScreenShotsList(arrayScreenLinks);
                        infoMovie.setCookie_connection(cookie_connection);

                        countPattern++;
                    }else{
                        arrayComments.add(mPost.group(1));
                    }
                }

                // infoMovie exists once parseMovie runs, even if no post matched. In that case
                // only the comments list, which is empty, is set on it.
                infoMovie.setCommentsList(arrayComments);
            }

            @Override
            public void onPostExecute() {

                setTitle(torrentLink.getTitle().trim());
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                // infoMovie is null only when the fetch threw, because parseMovie then never ran.
                if(infoMovie!=null){
                    final ViewPager viewPager = findViewById(R.id.viewpager);

                    try {
                        viewPager.setAdapter(new infoPageFragment(getSupportFragmentManager(),ViewTorrentLink.this,infoMovie));
                    }catch (NullPointerException ex){
                        ex.printStackTrace();
                        Toast.makeText(ViewTorrentLink.this,"Ошибка получения данных",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    viewPager.setAdapter(new infoPageFragment(getSupportFragmentManager(),ViewTorrentLink.this,infoMovie));

                    TabLayout tabLayout=findViewById(R.id.sliding_tabs);
                    tabLayout.setupWithViewPager(viewPager);

                    // The star starts unchecked and switches to checked if any stored favourite
                    // has the same title. menu must already have been set by onCreateOptionsMenu
                    // by this point.
                    ArrayList<TorrentItems> array=returnFavourityList();

                    isFavourite=false;
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(ViewTorrentLink.this, R.drawable.star_unchecked));

                    for(TorrentItems item:array){
                        if(item.getTitle().equals(torrentLink.getTitle())){
                            isFavourite=true;
                            menu.getItem(0).setIcon(ContextCompat.getDrawable(ViewTorrentLink.this, R.drawable.star_checked));
                            break;
                        }
                    }

                    // The star is tinted with the theme's vs9IconTint, or colorAccent1 if the
                    // theme lacks it. mutate gives this icon its own drawable state, so the tint
                    // does not spread to other uses of the same drawable.
                    TypedArray typedArray = getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
                    Drawable icon=menu.getItem(0).getIcon();
                    icon.mutate();
                    icon.setColorFilter(typedArray.getColor(R.styleable.ViewStyle_vs9IconTint,
                            getResources().getColor(R.color.colorAccent1)), PorterDuff.Mode.SRC_ATOP);
                    typedArray.recycle();
                }else{
                    Toast.makeText(ViewTorrentLink.this,"Отсутствуют данные",Toast.LENGTH_SHORT).show();
                }
            }

            // Takes the first rating-site link in the post and uses its first run of digits as the
            // id. It then fetches the stored ratingLink, or the default, followed by the id and
            // ".xml". Each rating element with a nonzero score adds a labelled "score (votes)"
            // pair. The result is an empty string if there is no link, no id or no response.
            String getKP(String strHTML){
                String strKP="",strLine="";
                Pattern p = Pattern.compile("kinopoisk.ru([\\s\\S]*?)\"");
                Matcher m = p.matcher(strHTML);

                if(m.find()){
                    String str=m.group(1);

                    // Upper-casing first lets "%2f" be removed as well as "%2F". For example,
                    // "/film/123%2f" becomes "/FILM/123", and the digit search finds "123".
                    str = str.toUpperCase().replaceAll("%2F", "");
                    p = Pattern.compile("[0-9]+");
                    m = p.matcher(str);

                    String strData="";
                    if(m.find()){
                        OkHttpClient client=new OkHttpClient();

                        Request request = new Request.Builder()
                                .url(getSharedPreferences("nnmcli", Context.MODE_PRIVATE).getString("ratingLink", "https://rating.kinopoisk.ru/")+m.group()+".xml")
                                .build();

                        Response response = null;
                        try {
                            response = client.newCall(request).execute();
                            // Only a 200 response fills strData. Any other code, or an
                            // IOException, leaves it empty, so no rating line is produced.
                            if(response.code()==200) {
                                strData = response.body().string();
                            }
                            response.close();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if(!strData.isEmpty()){
                        p = Pattern.compile("rating num_vote=([\\s\\S]*?)<");
                        m = p.matcher(strData);

                        Integer countRat=0;

                        // For example, the captured text "\"1500\">7.8" loses its quotes to become
                        // "1500>7.8", which splits into 1500 votes and a 7.8 score. A score that
                        // isn't a number throws NumberFormatException.
                        while (m.find()) {
                            String strTmp=m.group(1);
                            strTmp=strTmp.replaceAll("\"","");
                            String[] ss=strTmp.split(">");

                            Double dNum=Double.valueOf(ss[1]);

                            if(dNum!=0) {
                                if(countRat==0) {
                                    strLine = "#####Кинопоиск:";
                                }else {
                                    strLine = "#####IMDB:";
                                }
                                strKP += strLine + " <b>"+ss[1].trim()+"</b> ("+ss[0]+") ";
                            }

                            // countRat counts every element, including those with a zero score.
                            // The label therefore depends on the element's position, not on how
                            // many pairs were shown.
                            countRat++;
                        }
                    }
                }

                if(!strKP.trim().isEmpty())
                    strKP="<b>Рейтинг</b>  "+strKP.replaceAll("#####",isPortraitOrientation()?"<br/>":"")+"<br/>";

                return strKP;
            }
        }.execute();

    }

    /**
     * Any orientation other than portrait returns false.
     */
    private boolean isPortraitOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return true;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){

        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored so that onPostExecute and the star toggle can change the icon of item
        // 0.
        this.menu=menu;
        getMenuInflater().inflate(R.menu.torrent_menu, menu);
        return true;
    }

    /**
     * A missing or empty preference gives an empty list. Otherwise the stored JSON array is parsed
     * into TorrentItems.
     */
    public ArrayList<TorrentItems> returnFavourityList(){
        ArrayList<TorrentItems> array=new ArrayList<>();

        SharedPreferences preferences = getSharedPreferences("nnmcli", Context.MODE_PRIVATE);

        String strJSON=preferences.getString("strFavouritites","");
        if(strJSON.isEmpty()) return array;

        Gson gson = new Gson();

        TorrentItems[] favourites=gson.fromJson(strJSON, TorrentItems[].class);

        for(TorrentItems favourite:favourites)
            array.add(favourite);
        return array;
    }

    /**
     * Removes the first stored entry whose title matches torrentLink's, then appends torrentLink
     * when nTag is 1. So 1 adds or refreshes the entry and any other value removes it. The break
     * right after remove stops the for-each loop before its iterator sees the changed list. apply
     * saves asynchronously.
     */
    public void saveList(int nTag){
        ArrayList<TorrentItems> array;
        array=returnFavourityList();

        SharedPreferences preferences = getSharedPreferences("nnmcli", Context.MODE_PRIVATE);

        for(TorrentItems item:array){
            if(item.getTitle().equals(torrentLink.getTitle())){
                array.remove(item);
                break;
            }
        }

        if(nTag==1) array.add(torrentLink);

        SharedPreferences.Editor ed = preferences.edit();

        Gson gson = new Gson();
        ed.putString("strFavouritites",gson.toJson(array));
        ed.apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        TypedArray typedArray = getTheme().obtainStyledAttributes(R.styleable.ViewStyle);

        switch(id) {
            case android.R.id.home:
                Intent returnIntent = new Intent();
                // Result code 11 is returned with an empty intent. The back button does the same.
                setResult(11,returnIntent);
                finish();
                break;
            case R.id.action_favorities:
                // The icon, the flag and the stored list change together so that they stay in
                // step.
                if(isFavourite){
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.star_unchecked));
                    isFavourite=false;
                    saveList(0);
                }else {
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.star_checked));
                    isFavourite=true;
                    saveList(1);
                }

                Drawable icon=menu.getItem(0).getIcon();
                icon.mutate();
                icon.setColorFilter(typedArray.getColor(R.styleable.ViewStyle_vs9IconTint,
                        getResources().getColor(R.color.colorAccent1)), PorterDuff.Mode.SRC_ATOP);

                break;
        }
        typedArray.recycle();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(11,returnIntent);
        finish();
    }
}
