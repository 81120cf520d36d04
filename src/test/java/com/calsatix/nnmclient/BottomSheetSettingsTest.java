/*
 * Drives the settings sheet of MainActivity under Robolectric against the pages at RunApp.site.
 * setUp gives each test an activity whose first list has already loaded, openSheet opens the sheet
 * from the drawer and waits for it to fill, and sheet finds it among the fragments. The tests
 * change fields and press OK. They then check what was saved under "nnmcli" and how the list
 * reacts: a reload with a new cookie and text size, no reload when nothing changed, and a
 * recreated activity for a new theme.
 */
package com.calsatix.nnmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stub.RunApp;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetSettingsTest {
    /**
     * Kept so the theme test can reach the instance that replaces the activity after recreation.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TorrentViewFragment list;

    @Before
    public void setUp() throws Exception {
        RunApp.startStandIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // loadedList blocks until the first load ends, so the rows and cookie the tests compare
        // against already exist.
        list = MainActivityTest.loadedList(activity);
    }

    private View openSheet() {
        ListView drawer = activity.findViewById(R.id.list_view_drawer);
        // Position 9 is the settings row of the drawer's top level, in the order MainActivityTest
        // checks.
        drawer.performItemClick(null, 9, 9);
        // The sheet is added and filled after the click returns, so the wait lasts until the
        // fragment, its view and the mirror field's adapter all exist; reading the fields sooner
        // could find them null or empty.
        RunApp.waitFor(() -> sheet() != null && sheet().getView() != null
                && ((AutoCompleteTextView) sheet().getView().findViewById(R.id.mirror_list)).getAdapter() != null);
        return sheet().getView();
    }

    private BottomSheetSettings sheet() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The first BottomSheetSettings attached to the activity; null while none is.
            if (fragment instanceof BottomSheetSettings) return (BottomSheetSettings) fragment;
        }
        return null;
    }

    private static String text(View sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    @Test
    public void theSheetShowsTheListsAndOkSavesAndReloadsFromTheNewMirror() {
        // One app is made available, so the app field offers two entries, and the first one is
        // saved as package org.example.torrent.
        ViewTorrentLinkTest.addMagnetApp();
        // The app saved earlier is no longer installed: the sheet asks at launch.
        activity.getSharedPreferences("nnmcli", 0).edit().putString("packageName", "org.example.gone").commit();
        View sheet = openSheet();
        AutoCompleteTextView servers = sheet.findViewById(R.id.server_list);
        AutoCompleteTextView mirrors = sheet.findViewById(R.id.mirror_list);
        assertEquals(Arrays.asList("Сервер обхода блокировок №1", "Сервер обхода блокировок №2"),
                Arrays.asList(servers.getAdapter().getItem(0), servers.getAdapter().getItem(1)));
        assertEquals(Arrays.asList("Сервер NNM Club №1", "Сервер NNM Club №2"),
                Arrays.asList(mirrors.getAdapter().getItem(0), mirrors.getAdapter().getItem(1)));
        assertEquals("Сервер NNM Club №1", text(sheet, R.id.mirror_list));
        AutoCompleteTextView apps = sheet.findViewById(R.id.program_list);
        assertEquals("Спрашивать при запуске", text(sheet, R.id.program_list));
        assertEquals(2, apps.getAdapter().getCount());
        // Passing false to setText picks the entry without filtering or opening the dropdown.
        apps.setText(apps.getAdapter().getItem(0).toString(), false);
        assertEquals("Размер текста списка: 14", text(sheet, R.id._seekBarList));

        // Kept to show that changing the mirror replaces the session cookie.
        String cookie = list.getCookieConnection();
        mirrors.setText("Сервер NNM Club №2", false);
        servers.setText("Сервер обхода блокировок №2", false);
        ((SeekBar) sheet.findViewById(R.id.seekBarList)).setProgress(20);
        // The label follows the seek bar as soon as the progress changes, before anything is
        // saved.
        assertEquals("Размер текста списка: 20", text(sheet, R.id._seekBarList));
        ((Switch) sheet.findViewById(R.id.switchNetwork)).setChecked(true);
        sheet.findViewById(R.id.buttonOk).performClick();

        SharedPreferences settings = activity.getSharedPreferences("nnmcli", 0);
        String port = RunApp.site.substring(RunApp.site.lastIndexOf(':') + 1);
        assertEquals("http://localhost:" + port + "/forum/", settings.getString("mirrorName", ""));
        assertEquals("[\"http://\",\"localhost:" + port + "\",\"/bypass\",\"?u\\u003d\",\"/bypass\",\"?u\\u003d\",\"\",\"web\"]",
                settings.getString("serverLink", ""));
        // The mirror index is zero-based, so the second entry is 1.
        assertEquals(1, settings.getInt("mirror", 0));
        assertEquals(20, settings.getInt("textSizeList", 0));
        assertEquals("org.example.torrent", settings.getString("packageName", ""));
        assertTrue(settings.getBoolean("useProxy", false));

        // The new mirror drops the cookie and reloads: the list comes again, through the server, in the new size.
        assertTrue(list.isLoading);
        RunApp.waitFor(() -> !list.isLoading);
        // The reload runs on a worker thread, so the cookie is only compared after isLoading
        // clears.
        assertNotEquals(cookie, list.getCookieConnection());
        RecyclerView rows = activity.findViewById(R.id.recViewTorrentList);
        // Measuring and laying out makes the RecyclerView create holders for its first rows;
        // without them findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        TextView row = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewLink);
        // 20sp turned into pixels with the activity's display metrics, compared within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics()),
                row.getTextSize(), 0.01);
        assertEquals(10, rows.getAdapter().getItemCount());
    }

    @Test
    public void afterSettingsReloadsOnlyForANewServerOrMirrorAndRecreatesOnANewTheme() {
        SharedPreferences settings = activity.getSharedPreferences("nnmcli", 0);
        // The first OK saves the first server, which is new: the cookie goes and the list reloads.
        openSheet().findViewById(R.id.buttonOk).performClick();
        // OK clears the cookie at once, before the reload sets a new one.
        assertEquals("", list.getCookieConnection());
        assertTrue(list.isLoading);
        RunApp.waitFor(() -> !list.isLoading);

        // OK with nothing changed keeps the list and the cookie.
        Object shown = MainActivityTest.rows(activity).getTorrentLinkArrayList();
        String cookie = list.getCookieConnection();
        openSheet().findViewById(R.id.buttonOk).performClick();
        // Had a reload started, this wait lets it finish, so the checks below would see its result
        // and not a load still running.
        RunApp.waitFor(() -> !list.isLoading);
        assertSame(shown, MainActivityTest.rows(activity).getTorrentLinkArrayList());
        assertEquals(cookie, list.getCookieConnection());

        // The light theme recreates the activity in it.
        settings.edit().putBoolean("useLT", true).commit();
        // afterSettings stores the theme flag as "olduseLT" and recreates the activity, as the
        // next lines check.
        activity.afterSettings();
        assertTrue(settings.getBoolean("olduseLT", false));
        // Recreation completes after this call returns; the controller then holds the new
        // instance, so the test waits until it differs from the old one.
        RunApp.waitFor(() -> controller.get() != activity);
        TypedArray style = controller.get().getTheme().obtainStyledAttributes(R.styleable.ViewStyle);
        // Index 9 of ViewStyle in the new activity's theme must resolve to opaque white.
        assertEquals(0xFFFFFFFF, style.getColor(9, 0));
    }
}
