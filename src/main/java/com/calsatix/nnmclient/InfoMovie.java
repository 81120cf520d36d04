/*
 * Carries the data of one torrent's detail page (poster link, name, magnet link, cookie, info
 * lines, screenshot links and comments) between screens. It is Serializable so that fragments can
 * put it in a Bundle. Setters normalise input: the name is cut and given line breaks, and the
 * magnet link is URL-decoded. getMagnetLink adds trackers and a display name, and getLinkPoster
 * decodes on read. The list fields start empty rather than null.
 */
package com.calsatix.nnmclient;

import android.net.Uri;
import android.os.Build;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class InfoMovie implements Serializable {
    private  String linkPoster = "";
    private String nameMovie = "";
    private String magnetLink = "" ;
    private String cookie_connection = "";
    private ArrayList<String> infoMovieList = new ArrayList<>();
    private ArrayList<String> screenShotsThumb = new ArrayList<>();
    private ArrayList<String> screenShotsList = new ArrayList<>();
    private ArrayList<String> commentsList = new ArrayList<>();

    /**
     * URL-decodes the poster link as UTF-8 on API 19 and up, turning "%20" into a space; older
     * devices get the stored text unchanged.
     */
    public  String getLinkPoster() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return URLDecoder.decode(linkPoster, StandardCharsets.UTF_8.name());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return linkPoster;
    }

    public String getNameMovie() {
        return nameMovie;
    }

    /**
     * Cuts the name at the first "(", then at the first "[", then turns every "/" and "|" into
     * "<br/>". For example, "A / B (2010) [HD]" becomes "A <br/> B ". A null name throws.
     */
    public void setNameMovie(String nameMovie) {
        if (nameMovie.indexOf("(") != -1)
            nameMovie = nameMovie.substring(0, nameMovie.indexOf("("));
        if (nameMovie.indexOf("[") != -1)
            nameMovie = nameMovie.substring(0, nameMovie.indexOf("["));
        if (nameMovie.indexOf("/") != -1)
            nameMovie = nameMovie.replace("/", "<br/>");
        if (nameMovie.indexOf("|") != -1)
            nameMovie = nameMovie.replace("|", "<br/>");

        this.nameMovie = nameMovie;
    }

    public void setLinkPoster(String linkPoster) {
        this.linkPoster = linkPoster;
    }

    public ArrayList<String> getInfoMovieList() {
        return infoMovieList;
    }

    public void setInfoMovieList(ArrayList<String> infoMovieList) {
        this.infoMovieList = infoMovieList;
    }
    public ArrayList<String> getScreenShotsList() {
        return screenShotsList;
    }

    public void setScreenShotsList(ArrayList<String> screenShotsList) {
        this.screenShotsList = screenShotsList;
    }
    public ArrayList<String> getScreenShotsThumb() {
        return screenShotsThumb;
    }

    public void setScreenShotsThumb(ArrayList<String> screenShotsThumb) {
        this.screenShotsThumb = screenShotsThumb;
    }

    public ArrayList<String> getCommentsList() {
        return commentsList;
    }

    public void setCommentsList(ArrayList<String> commentsList) {
        this.commentsList = commentsList;
    }

    public String getMagnetLink() {
        // Trackers and the display name are appended only when the stored link has no "announce"
        // in it. Links that already carry trackers are returned unchanged. The name's line breaks
        // go back to "/" and it is URL-encoded.
        String magnetStr = "&tr=udp://opentor.net:6969&tr=udp://opentor.org:2710&tr=http://retracker.local/announce" + "&dn=" + Uri.encode(getNameMovie().replace("<br/>", "/"));
        if (magnetLink.indexOf("announce") == -1) {
            return magnetLink + magnetStr;
        }
        return magnetLink;
    }

    /**
     * The link is stored already decoded, so getMagnetLink checks for "announce" in the decoded
     * text and appends to it.
     */
    public void setMagnetLink(String magnetLink) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                magnetLink = URLDecoder.decode(magnetLink, StandardCharsets.UTF_8.name());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.magnetLink = magnetLink;
    }

    public String getCookie_connection() {
        return cookie_connection;
    }

    public void setCookie_connection(String cookie_connection) {
        this.cookie_connection = cookie_connection;
    }
}
