/*
 * Holds one search result built from HTML fragments. Setters cut out the needed part: text after a
 * "</u>" label, text with <b> tags removed, or a URL-decoded link cut to start at a script name.
 * Most getters trim, so their fields must be set first. The seven-argument constructor stores the
 * raw values and runs only categoryLink through its setter.
 */
package com.calsatix.nnmclient;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TorrentItems implements Serializable {

    private String date, title, link, categoryLink, downloadLink, categoryName, size, seeders, peers, downloadCount;

    public String getDate() {
        return this.date.trim();
    }

    public void setDate(String date) {
        // Keeps the text between the first "</u>" and the first "<br>". Example: "<u>X</u>abc<br>"
        // gives "abc". "<br>" must exist and must come after that point.
        this.date = date.substring(date.indexOf("</u>") + 4, date.indexOf("<br>"));
    }

    public String getTitle() {
        return this.title.trim();
    }

    public void setTitle(String title) {
        this.title = title.replace("<b>", "").replace("</b>", "");
    }

    public String getCategoryLink() {
        return this.categoryLink.trim();
    }

    public void setCategoryLink(String categoryLink) {
        try {
            // The link is decoded first so that the "tracker.php" search runs on plain text. The
            // cut keeps everything from "tracker.php" to the end, which drops any prefix before
            // it.
            categoryLink = URLDecoder.decode(categoryLink, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.categoryLink = categoryLink.substring(categoryLink.indexOf("tracker.php"), categoryLink.length());
    }

    public String getCategoryName() {
        return this.categoryName.trim();
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getSize() {
        return this.size.trim();
    }

    public void setSize(String size) {
        // Keeps the text after the first "</u>", already trimmed.
        this.size = size.substring(size.indexOf("</u>") + 4, size.length()).trim();
    }

    public String getSeeders() {
        return this.seeders.trim();
    }

    public void setSeeders(String seeders) {
        this.seeders = seeders.replace("<b>", "").replace("</b>", "");
    }

    public String getPeers() {
        return this.peers.trim();
    }

    public void setPeers(String peers) {
        this.peers = peers.replace("<b>", "").replace("</b>", "");
    }

    public TorrentItems() {
    }

    public String getLink() {
        // Unlike the other getters, this returns the value without trimming.
        return link;
    }

    public void setLink(String link) {
        try {
            link = URLDecoder.decode(link, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Keeps the decoded link from "viewtopic.php" to the end.
        this.link = link.substring(link.indexOf("viewtopic.php"), link.length());
    }

    public String getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(String downloadCount) {
        this.downloadCount = downloadCount;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        try {
            downloadLink = URLDecoder.decode(downloadLink, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Keeps the decoded link from "download.php" to the end.
        this.downloadLink = downloadLink.substring(downloadLink.indexOf("download.php"), downloadLink.length());
    }

    // Конструктор
    public TorrentItems(String date, String title, String categoryLink, String categoryName, String size, String seeders, String peers) {
        // Stored as given, so date, size and the other fields keep any markup; only the category
        // link is decoded and cut.
        this.date = date;
        this.title = title;
        this.setCategoryLink(categoryLink);
        this.categoryName = categoryName;
        this.size = size;
        this.seeders = seeders;
        this.peers = peers;
    }

}
