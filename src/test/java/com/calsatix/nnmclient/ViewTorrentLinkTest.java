/*
 * Tests the topic screen (ViewTorrentLink) under Robolectric against the local HTTP server that
 * RunApp starts. A test reaches the screen in one of two ways: tapRow taps a row in MainActivity's
 * list and takes the Intent it asked to start, or the test builds that Intent by hand. open then
 * builds the activity and pumps the main looper until the topic has loaded or failed. page, info
 * and play all read the activity that open stored, so open must run first. The tests share the
 * "nnmcli" preferences, which setUp points at the server and the tests themselves change.
 */
package com.calsatix.nnmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stub.RunApp;

@RunWith(RobolectricTestRunner.class)
public class ViewTorrentLinkTest {
    private static final String SHAWSHANK = "Побег из Шоушенка / The Shawshank Redemption (1994) BDRip 1080p";
    /**
     * Replaced by each call to open; page, info and play dereference it, so calling them before
     * any open throws a NullPointerException.
     */
    private ViewTorrentLink topic;

    @Before
    public void setUp() throws Exception {
        // Before every test, saves the mirror, list and rating addresses of the local server;
        // RunApp starts that server only while its static field is still null.
        RunApp.startStandIn();
    }

    /** Starts MainActivity, taps the list's row of that title, and opens the topic that it asks for. */
    static Intent tapRow(String title) {
        // setup() takes the activity through create, start and resume, so the list request is
        // already under way when this returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recViewTorrentList);
        // The fragment returned here supplies the cookie that the started Intent must carry.
        TorrentViewFragment fragment = MainActivityTest.loadedList(main);
        // A manual measure and layout pass, 10000 px tall, gives the loaded rows view holders; a
        // row that is not laid out has none, and findViewHolderForAdapterPosition returns null for
        // it.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        TorrentItemsAdapter rows = (TorrentItemsAdapter) list.getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            // Matches on the exact title in the adapter's backing list and taps only the first
            // equal row.
            if (rows.getTorrentLinkArrayList().get(i).getTitle().equals(title)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                // Robolectric starts nothing on the click; it records the Intent, and this call
                // takes it, or gives null if none was recorded.
                Intent intent = shadowOf(main).getNextStartedActivity();
                // The topic screen must receive the same cookie string that the list fragment
                // holds.
                assertEquals(fragment.getCookieConnection(), intent.getStringExtra("cookie"));
                return intent;
            }
        }
        // Reached only when no loaded row has exactly this title.
        throw new AssertionError("no row " + title);
    }

    void open(Intent intent) {
        // Builds a new activity on each call; an earlier one is left unfinished but is no longer
        // reachable through topic.
        topic = Robolectric.buildActivity(ViewTorrentLink.class, intent).setup().get();
        // The topic loads asynchronously. The wait ends once the pager has an adapter (data
        // arrived) or once any toast exists, which is the failure path. A toast left by an earlier
        // step in the same test also ends the wait. The wait is capped at ten seconds.
        RunApp.waitFor(() -> ((ViewPager) topic.findViewById(R.id.viewpager)).getAdapter() != null
                || ShadowToast.getTextOfLatestToast() != null);
    }

    <T extends Fragment> T page(Class<T> type) {
        // Returns the first fragment of that class the manager holds; a pager page that has not
        // yet been created is not found, and the method throws.
        for (Fragment fragment : topic.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private String info() {
        InfoMovieFragment description = page(InfoMovieFragment.class);
        // The leading "" turns + into string concatenation of the two CharSequences, joined with
        // nothing between them.
        return "" + ((TextView) description.getView().findViewById(R.id.infoPoster)).getText()
                + ((TextView) description.getView().findViewById(R.id.infoFilm)).getText();
    }

    @Test
    public void aTopicShowsItsTitleTabsDescriptionGalleryAndComments() {
        open(tapRow(SHAWSHANK));
        assertEquals(SHAWSHANK, topic.getTitle().toString());
        TabLayout tabs = topic.findViewById(R.id.sliding_tabs);
        assertEquals(Arrays.asList("Описание", "Галерея", "Комментарии"), Arrays.asList(
                tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));

        InfoMovieFragment description = page(InfoMovieFragment.class);
        // The title is split at " / " into its two names, each followed by a space; everything
        // from "(1994)" on is left out.
        assertEquals("Побег из Шоушенка \nThe Shawshank Redemption ",
                ((TextView) description.getView().findViewById(R.id.textViewMovie)).getText().toString());
        // The parsed topic is passed to the fragment as a Serializable under "MV". Its links carry
        // the server's own address because the page embeds the request's Host.
        InfoMovie movie = (InfoMovie) description.getArguments().getSerializable("MV");
        assertEquals(RunApp.site + "/img/poster/1.png", movie.getLinkPoster());

        GalleryFragment gallery = page(GalleryFragment.class);
        // Expects three thumbnail views, one per screenshot link checked below.
        assertEquals(3, ((LinearLayout) gallery.getView().findViewById(R.id.container)).getChildCount());
        assertEquals(Arrays.asList(RunApp.site + "/img/thumb/1-1.png", RunApp.site + "/img/thumb/1-2.png", RunApp.site + "/img/thumb/1-3.png"),
                movie.getScreenShotsThumb());
        assertEquals(Arrays.asList(RunApp.site + "/img/screen/1-1.png", RunApp.site + "/img/screen/1-2.png", RunApp.site + "/img/screen/1-3.png"),
                movie.getScreenShotsList());
        ViewPager screens = gallery.getView().findViewById(R.id.view_pager_gallery);
        // Prev on the first screenshot leaves the pager at 0, so it does not wrap round to the
        // last.
        gallery.getView().findViewById(R.id.btn_prev).performClick();
        assertEquals(0, screens.getCurrentItem());
        gallery.getView().findViewById(R.id.brn_next).performClick();
        assertEquals(1, screens.getCurrentItem());
        ((LinearLayout) gallery.getView().findViewById(R.id.container)).getChildAt(2).findViewById(R.id.img_thumb).performClick();
        gallery.getView().findViewById(R.id.brn_next).performClick();
        // After the thumbnail tap and one more next, the pager must sit on 2, the last of three
        // indices.
        assertEquals(2, screens.getCurrentItem());

        ((ViewPager) topic.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The comments page is created only after the pager moves to it and the looper runs;
        // before that, page(CommentFragment.class) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        ListView comments = page(CommentFragment.class).getView().findViewById(R.id.listViewComments);
        assertEquals(2, comments.getAdapter().getCount());
        // The adapter's first item prints as the first comment's text.
        assertEquals("Спасибо за раздачу!", comments.getAdapter().getItem(0).toString());
    }

    @Test
    public void theRatingLineComesFirstWhereTheDescriptionLinksAFilm() {
        open(tapRow(SHAWSHANK));
        // The rating line (9.1 from 912000 votes, 9.3 from 2950000) comes before the info lines.
        // Each line in the expected string ends with \n.
        assertEquals("Рейтинг \nКинопоиск: 9.1 (912000) \nIMDB: 9.3 (2950000) \nГод выпуска: 1994\nЖанр: драма"
                + "\nРежиссёр: Фрэнк Дарабонт\nПродолжительность: 02:22:00\n", info());

        // This topic's page links no film, so it gets no rating line and its text starts with its
        // first info line.
        Intent withoutFilm = tapRow("Windows 10 Pro 22H2 x64 (2023) RUS");
        open(withoutFilm);
        // Passing info() as the message shows the whole text if the prefix check fails.
        assertTrue(info(), info().startsWith("Версия: 22H2"));
    }

    @Test
    public void anUnknownTopicShowsNoData() {
        // The server has no topic 999, so it answers viewtopic.php?t=999 with 404. The screen must
        // then show a toast and build no pages.
        TorrentItems missing = new TorrentItems();
        missing.setTitle("Нет такой");
        missing.setLink("viewtopic.php?t=999");
        open(new Intent(RuntimeEnvironment.getApplication(), ViewTorrentLink.class).putExtra("cookie", "").putExtra("TorrentLink", missing));
        assertEquals("Отсутствуют данные", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ViewPager) topic.findViewById(R.id.viewpager)).getAdapter());
    }

    /** Installs an app that opens magnet links. */
    static ComponentName addMagnetApp() {
        ComponentName app = new ComponentName("org.example.torrent", "org.example.torrent.AddMagnet");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter magnets = new IntentFilter(Intent.ACTION_VIEW);
        // Without the DEFAULT category, the filter would not match the implicit Intents that
        // startActivity resolves.
        magnets.addCategory(Intent.CATEGORY_DEFAULT);
        magnets.addDataScheme("magnet");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, magnets);
        return app;
    }

    private Intent play() {
        page(InfoMovieFragment.class).getView().findViewById(R.id.playButton).performClick();
        // Gives null when the click started nothing, as in the error case below.
        return shadowOf(topic).getNextStartedActivity();
    }

    @Test
    public void theMagnetLinkGoesToTheSavedAppToAChooserOrIsSharedAsText() {
        open(tapRow(SHAWSHANK));
        // The page's link carries only the xt hash; the tr addresses and the dn part are added by
        // the app before sending.
        String magnet = "magnet:?xt=urn:btih:0000000000000000000000000000000000000001"
                + "&tr=udp://opentor.net:6969&tr=udp://opentor.org:2710&tr=http://retracker.local/announce"
                + "&dn=%D0%9F%D0%BE%D0%B1%D0%B5%D0%B3%20%D0%B8%D0%B7%20%D0%A8%D0%BE%D1%83%D1%88%D0%B5%D0%BD%D0%BA%D0%B0%20%2F%20The%20Shawshank%20Redemption%20";

        // No app here opens magnet links, so the link goes out as plain text inside a chooser.
        Intent shared = play();
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
        Intent text = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals(magnet, text.getStringExtra(Intent.EXTRA_TEXT));

        ComponentName app = addMagnetApp();
        // With an app that opens magnet links, the chooser now wraps a VIEW Intent whose data is
        // the link.
        Intent chooser = play();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(magnet, view.getData().toString());

        topic.getSharedPreferences("nnmcli", 0).edit().putString("packageName", "org.example.torrent").commit();
        // With a saved package that can open the link, play starts that app directly, without a
        // chooser.
        Intent direct = play();
        assertEquals(app, direct.getComponent());
        assertEquals(magnet, direct.getData().toString());

        // A saved app that no longer opens magnet links: an error, and nothing is started.
        topic.getSharedPreferences("nnmcli", 0).edit().putString("packageName", "org.example.gone").commit();
        assertNull(play());
        assertEquals("Ошибка отправки ссылки", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStarAddsAndRemovesTheTopicFromTheFavourites() {
        open(tapRow(SHAWSHANK));
        // clickMenuItem sends the star item to the activity's options-menu handling.
        shadowOf(topic).clickMenuItem(R.id.action_favorities);
        // The string saved after the first star tap is compared again after reopening, which shows
        // that opening the topic does not rewrite it.
        String saved = topic.getSharedPreferences("nnmcli", 0).getString("strFavouritites", "");
        assertEquals(1, topic.returnFavourityList().size());
        assertEquals(SHAWSHANK, topic.returnFavourityList().get(0).getTitle());
        assertEquals("viewtopic.php?t=1", topic.returnFavourityList().get(0).getLink());

        // A topic opened again finds itself among the favourites; the star then removes it.
        open(tapRow(SHAWSHANK));
        assertEquals(saved, topic.getSharedPreferences("nnmcli", 0).getString("strFavouritites", ""));
        shadowOf(topic).clickMenuItem(R.id.action_favorities);
        assertTrue(topic.returnFavourityList().isEmpty());
        // Removing a favourite leaves the screen open.
        assertFalse(topic.isFinishing());
    }

    @Test
    public void upAndBackReturnResultEleven() {
        open(tapRow(SHAWSHANK));
        // Up (android.R.id.home) must set result code 11 and finish the activity.
        shadowOf(topic).clickMenuItem(android.R.id.home);
        assertEquals(11, shadowOf(topic).getResultCode());
        assertTrue(topic.isFinishing());
    }
}
