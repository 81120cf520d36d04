/*
 * Operations MainActivity implements: running a search, opening settings, applying changed
 * settings.
 */
package com.calsatix.nnmclient;

import java.util.ArrayList;

public interface MainInterface {
    void setSearch(ArrayList<String> str, Boolean isCategory);
    void setCanBack();
    void openSettings();
    void afterSettings();
}
