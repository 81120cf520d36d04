/*
 * Checks the favourites screen under Robolectric. MainActivity loads its list, two of its rows are
 * saved in "strFavouritites", and the drawer starts Favority, which is built from that intent. One
 * path follows: the rows shown, a tap that opens ViewTorrentLink with the cookie and the row, a
 * refresh when that screen returns, opening by the Enter key, and the clear menu, whose dialog
 * keeps the list on cancel and empties it on confirm.
 */
package com.calsatix.nnmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stub.RunApp;

@RunWith(RobolectricTestRunner.class)
public class FavorityTest {

    @Test
    public void favouritesListOpenRefreshAndClear() throws Exception {
        RunApp.startStandIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TorrentViewFragment list = MainActivityTest.loadedList(main);
        // Two favourites, saved as the star saves them.
        ArrayList<TorrentItems> rows = MainActivityTest.rows(main).getTorrentLinkArrayList();
        main.getSharedPreferences("nnmcli", 0).edit()
                .putString("strFavouritites", new Gson().toJson(new ArrayList<>(rows.subList(0, 2)))).commit();

        ListView drawer = main.findViewById(R.id.list_view_drawer);
        // Position 7 is the favourites row of the drawer's top level.
        drawer.performItemClick(null, 7, 7);
        // Robolectric records the started intent without starting the screen, so Favority is built
        // from that intent.
        Favority favourites = Robolectric.buildActivity(Favority.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Избранное", favourites.getSupportActionBar().getTitle());
        ListView shown = favourites.findViewById(R.id.ListViewFavourities);
        assertEquals(2, shown.getAdapter().getCount());
        // A row reads date, title and size, each followed by one space.
        assertEquals(rows.get(1).getDate() + " " + rows.get(1).getTitle() + " " + rows.get(1).getSize() + " ",
                shown.getAdapter().getItem(1).toString());

        shown.performItemClick(null, 1, 1);
        Intent opened = shadowOf(favourites).getNextStartedActivity();
        assertEquals(ViewTorrentLink.class.getName(), opened.getComponent().getClassName());
        assertEquals(list.getCookieConnection(), opened.getStringExtra("cookie"));
        // The row travels as a Serializable extra, so it is compared by its link.
        assertEquals(rows.get(1).getLink(), ((TorrentItems) opened.getSerializableExtra("TorrentLink")).getLink());

        // The topic's star removed the first one; the list follows on return.
        favourites.getSharedPreferences("nnmcli", 0).edit()
                .putString("strFavouritites", new Gson().toJson(new ArrayList<>(rows.subList(1, 2)))).commit();
        // When the topic screen returns, Favority reads the saved favourites again, so the row
        // removed there disappears.
        shadowOf(favourites).receiveResult(opened, 11, new Intent());
        assertEquals(1, shown.getAdapter().getCount());

        // Enter on the selected row opens it.
        shown.measure(0, 0);
        // Without measure and layout the ListView has no selected row view, and the Enter key
        // would open nothing.
        shown.layout(0, 0, 1000, 1000);
        shown.setSelection(0);
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // getNextStartedActivity takes the intent off the queue, so the null check below sees only
        // what came after it.
        assertEquals(rows.get(1).getLink(), ((TorrentItems) shadowOf(favourites).getNextStartedActivity()
                .getSerializableExtra("TorrentLink")).getLink());
        // Once: the key up does not open it again.
        assertNull(shadowOf(favourites).getNextStartedActivity());

        shadowOf(favourites).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted on the main looper before the rows are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown.getAdapter().getCount());
        shadowOf(favourites).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown.getAdapter().getCount());
        // Clearing stores an empty string rather than removing the key; with the key removed, the
        // null default would come back.
        assertEquals("", favourites.getSharedPreferences("nnmcli", 0).getString("strFavouritites", null));
    }
}
