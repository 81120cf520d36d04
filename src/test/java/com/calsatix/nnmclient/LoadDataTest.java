/*
 * Tests LoadData against the pages at RunApp.site, both directly and through a saved bypass
 * server. useServer writes the settings that send every page through that server, and list builds
 * a MainActivity and returns its rows, or an empty list when a failed load has opened the settings
 * sheet. The tests check that rows and a topic page come out the same through the server, that an
 * unreachable server yields nothing, how cookies carry across runs, and the two failures that run
 * reports.
 */
package com.calsatix.nnmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;

import stub.RunApp;
import stub.TrackerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoadDataTest {
    private Context context;
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        RunApp.startStandIn();
        context = RuntimeEnvironment.getApplication();
        settings = context.getSharedPreferences("nnmcli", 0);
    }

    /** The server as BottomSheetSettings saves it, its eight parts in order. */
    private void useServer(String host) {
        settings.edit().putBoolean("useProxy", true).putString("serverLink",
                "[\"http://\",\"" + host + "\",\"/bypass\",\"?u=\",\"/bypass\",\"?u=\",\"\",\"web\"]").commit();
    }

    private ArrayList<TorrentItems> list() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.loadedList(main);
        for (Fragment shown : main.getSupportFragmentManager().getFragments()) {
            // A failed or empty load opens BottomSheetSettings, so its presence is read as a
            // failure.
            if (shown instanceof BottomSheetSettings) return new ArrayList<>();
        }
        return MainActivityTest.rows(main).getTorrentLinkArrayList();
    }

    private static ArrayList<String> fields(ArrayList<TorrentItems> items) {
        ArrayList<String> fields = new ArrayList<>();
        for (TorrentItems item : items) {
            // All fields of a row are joined, so two lists are equal only if every row matches
            // field by field and in the same order.
            fields.add(item.getDate() + item.getTitle() + item.getSeeders() + item.getPeers() + item.getSize()
                    + item.getCategoryName() + item.getCategoryLink() + item.getLink() + item.getDownloadLink());
        }
        return fields;
    }

    @Test
    public void theBypassServerCarriesTheListAndTheTopic() throws Exception {
        ArrayList<String> direct = fields(list());
        // The host is RunApp.site without its scheme, so the bypass server leads back to the same
        // pages.
        useServer(RunApp.site.substring("http://".length()));
        assertEquals(direct, fields(list()));

        LoadData page = new LoadData(context);
        page.setQuery("viewtopic.php?t=1");
        String html = page.run();
        assertEquals(RunApp.site + "/bypass?u=", page.getProxyUrl());
        assertTrue(html.contains(RunApp.site + "/bypass?u=http%3A%2F%2F127.0.0.1"));
        assertTrue(page.getCookieStr().startsWith(TrackerStandIn.SESSION_COOKIE + "="));

        ViewTorrentLinkTest topic = new ViewTorrentLinkTest();
        // A topic opened through the server must still give its poster, screenshots, info and
        // magnet link, the images under RunApp.site.
        topic.open(ViewTorrentLinkTest.tapRow("Побег из Шоушенка / The Shawshank Redemption (1994) BDRip 1080p"));
        InfoMovie movie = (InfoMovie) topic.page(InfoMovieFragment.class).getArguments().getSerializable("MV");
        assertEquals(RunApp.site + "/img/poster/1.png", movie.getLinkPoster());
        assertEquals(RunApp.site + "/img/screen/1-3.png", movie.getScreenShotsList().get(2));
        assertTrue(movie.getInfoMovieList().get(0).startsWith("<b>Рейтинг</b>"));
        assertTrue(movie.getMagnetLink().startsWith("magnet:?xt=urn:btih:0000000000000000000000000000000000000001&tr="));
    }

    @Test
    public void everyPageGoesThroughTheServerThatIsSaved() throws Exception {
        int closed;
        // Binding port 0 takes a free port, and closing the socket at once leaves a port that
        // nothing listens on, so any load through it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        useServer("127.0.0.1:" + closed);
        // Zero rows: the load failed and the settings sheet opened.
        assertEquals(0, list().size());
        // Without the switch the saved server is left alone.
        settings.edit().putBoolean("useProxy", false).commit();
        assertEquals(TrackerStandIn.PAGE_SIZE, list().size());
    }

    @Test
    public void theCookieIsSentAndWhatTheServerSetsIsKept() throws Exception {
        LoadData first = new LoadData(context);
        first.setAccessMethod("tracker.php");
        first.setQuery("?f=202");
        first.run();
        String session = first.getCookieStr();
        // The first run sends no cookie, so it keeps only the session the server sets.
        assertTrue(session.matches(TrackerStandIn.SESSION_COOKIE + "=[-0-9a-f]+"));
        assertEquals("", first.getProxyUrl());

        LoadData again = new LoadData(context);
        again.setAccessMethod("tracker.php");
        again.setCookieStr("lang=ru; " + session);
        again.run();
        // "lang=ru; S=x" splits at ';' into "lang=ru" and " S=x"; the names are trimmed and the
        // pairs joined again with "; ", so the string comes back the same, with lang first.
        assertEquals("lang=ru; " + session, again.getCookieStr());

        LoadData stale = new LoadData(context);
        stale.setAccessMethod("tracker.php");
        stale.setCookieStr("lang=ru");
        stale.run();
        // With no session sent, the server sets a new one; it is appended after lang=ru and
        // differs from the earlier session.
        assertTrue(stale.getCookieStr().matches("lang=ru; " + TrackerStandIn.SESSION_COOKIE + "=[-0-9a-f]+"));
        assertTrue(!stale.getCookieStr().equals("lang=ru; " + session));
    }

    @Test
    public void noMirrorOrAnErrorPageFails() {
        LoadData missing = new LoadData(context);
        // The request goes to the saved mirror plus "viewtopic.php?t=999", since accessMethod
        // stays "".
        missing.setQuery("viewtopic.php?t=999");
        try {
            missing.run();
            fail();
        } catch (IOException expected) {
            // An unsuccessful status throws an IOException whose message holds the code.
            assertTrue(expected.getMessage().contains("404"));
        }
        // With no mirror saved, run throws before sending any request.
        settings.edit().remove("mirrorName").commit();
        try {
            new LoadData(context).run();
            fail();
        } catch (IOException expected) {
            assertEquals("No mirror is saved", expected.getMessage());
        }
    }
}
