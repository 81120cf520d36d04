/*
 * Tests MainActivity and its list fragment under Robolectric against the tracker pages served at
 * RunApp.site. start builds the activity and waits for its first load; the static loadedList and
 * rows helpers also serve the other test classes. Loads run on a worker thread, so each action
 * that loads is followed by waitForList, and settle drives the drawer animations. The tests cover
 * the first list, a failed load and no connection, drawer navigation and quick access, the search
 * form and its history, voice search, reload and swipe, paging, and the back button.
 */
package com.calsatix.nnmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import stub.RunApp;
import stub.TrackerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private TorrentViewFragment list;

    @Before
    public void setUp() throws Exception {
        // The activity is built in each test rather than here, so a test can change settings
        // before it starts.
        RunApp.startStandIn();
    }

    /** Starts MainActivity and waits for its first list. */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = loadedList(activity);
    }

    /** The activity's list, once its load is done. */
    static TorrentViewFragment loadedList(MainActivity activity) {
        // The list fragment sits in content_frame, and its first load starts with the activity, so
        // the wait polls isLoading until it clears.
        TorrentViewFragment list = (TorrentViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RunApp.waitFor(() -> !list.isLoading);
        return list;
    }

    private void waitForList() {
        RunApp.waitFor(() -> !list.isLoading);
    }

    /** Lets the drawers slide: Robolectric draws nothing, so computeScroll stands in for the frames. */
    private void settle() {
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        // Twenty rounds of 50 ms move the main looper's clock one second in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawers.computeScroll();
        }
    }

    private TorrentItemsAdapter rows() {
        return rows(activity);
    }

    static TorrentItemsAdapter rows(MainActivity activity) {
        // The RecyclerView's adapter holds the shown rows and the current page.
        return (TorrentItemsAdapter) ((RecyclerView) activity.findViewById(R.id.recViewTorrentList)).getAdapter();
    }

    private ArrayList<String> titles() {
        ArrayList<String> titles = new ArrayList<>();
        for (TorrentItems item : rows().getTorrentLinkArrayList()) titles.add(item.getTitle());
        return titles;
    }

    private boolean settingsOpen() {
        // True while a BottomSheetSettings is attached, which a failed or empty load causes.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BottomSheetSettings) return true;
        }
        return false;
    }

    @Test
    public void startShowsTheTrackersRows() {
        start();
        assertEquals("NNM Club", activity.getSupportActionBar().getTitle());
        assertEquals(TrackerStandIn.PAGE_SIZE, rows().getItemCount());
        RecyclerView view = activity.findViewById(R.id.recViewTorrentList);
        view.measure(0, 0);
        // Measuring and laying out makes the RecyclerView create holders for its first rows;
        // without one, findViewHolderForAdapterPosition returns null.
        view.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder first = view.findViewHolderForAdapterPosition(0);
        // The row's date is today in UTC written as dd.MM.yyyy, then come title, the bracketed
        // pair and size, each followed by a space.
        String today = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertEquals(today + " Windows 10 Pro 22H2 x64 (2023) RUS (95/20) 5.08 GB ",
                ((TextView) first.itemView.findViewById(R.id.textViewLink)).getText().toString());
        assertEquals("Windows ", ((TextView) first.itemView.findViewById(R.id.textViewCategoryLink)).getText().toString());
        assertEquals("viewtopic.php?t=24", rows().getTorrentLinkArrayList().get(0).getLink());
        assertEquals("tracker.php?f=301", rows().getTorrentLinkArrayList().get(0).getCategoryLink());
        assertFalse(settingsOpen());
    }

    @Test
    public void aFailedLoadOrAnEmptyListOpensTheSettings() {
        // An empty mirror makes LoadData throw before any request, so the list stays empty.
        RuntimeEnvironment.getApplication().getSharedPreferences("nnmcli", 0).edit().putString("mirrorName", "").commit();
        start();
        assertEquals(0, rows().getItemCount());
        // The sheet opens only once the failed load has finished, so the test waits for it.
        RunApp.waitFor(this::settingsOpen);
    }

    @Test
    public void noConnectionShowsTheToastAndKeepsTheList() {
        start();
        ArrayList<TorrentItems> shown = rows().getTorrentLinkArrayList();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, loadTorrentItems shows the toast at once and does not load,
        // so no wait is needed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.loadTorrentItems();
        assertEquals("Отсутствует соединение с интернетом", ShadowToast.getTextOfLatestToast());
        // The adapter holds the same rows as before the attempt.
        assertEquals(shown, rows().getTorrentLinkArrayList());
    }

    private ListView drawer() {
        return activity.findViewById(R.id.list_view_drawer);
    }

    private String drawerRow(int position) {
        // Each drawer row is a GroupItems, and its name is the text shown.
        return ((GroupItems) drawer().getAdapter().getItem(position)).name;
    }

    private void clickDrawerRow(int position) {
        ListView drawer = drawer();
        // A freshly made row view goes with the position, as a real tap would pass one.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    /** Opens the row's popup and clicks its item with that title. */
    private void popup(int position, String item) {
        ListView drawer = drawer();
        // The row's selectButton opens a popup menu; Robolectric keeps the latest popup window,
        // whose content is the menu's ListView.
        drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.selectButton).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(item)) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return;
            }
        }
        // Fails the test when the popup has no item with that title.
        throw new AssertionError("no " + item);
    }

    @Test
    public void theDrawerDescendsGoesBackOpensAListingAndResetsOnClose() {
        start();
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(Gravity.START);
        settle();
        // Four groups, two dividers, search, favourites, a divider and settings; the positions
        // used below follow this order.
        assertEquals(Arrays.asList("Кино и сериалы", "Музыка", "Программы", "Категории", "-", "-", "Поиск", "Избранное", "-", "Настройки"),
                Arrays.asList(drawerRow(0), drawerRow(1), drawerRow(2), drawerRow(3), drawerRow(4), drawerRow(5),
                        drawerRow(6), drawerRow(7), drawerRow(8), drawerRow(9)));
        // A group row descends: row 0 becomes the back row and its subgroups follow.
        clickDrawerRow(0);
        assertEquals("Назад", drawerRow(0));
        assertEquals("Зарубежные фильмы", drawerRow(2));
        clickDrawerRow(0);
        assertEquals("Кино и сериалы", drawerRow(0));

        clickDrawerRow(2);
        assertEquals("Windows", drawerRow(2));
        // Opening Windows loads only f=301, closes the drawer and returns it to the top level.
        popup(2, "Открыть");
        waitForList();
        settle();
        // arrayParam holds the parameters of the last load.
        assertEquals(Arrays.asList("f=301"), list.arrayParam);
        assertEquals(new HashSet<>(Arrays.asList("tracker.php?f=301")), categoryLinks());
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));
        assertEquals("Кино и сериалы", drawerRow(0));

        drawerLayout.openDrawer(Gravity.START);
        settle();
        // Категории has groups of its own; Видео opens with c=11 and brings rows from three
        // categories.
        clickDrawerRow(3);
        assertEquals("Видео", drawerRow(2));
        popup(2, "Открыть");
        waitForList();
        assertEquals(Arrays.asList("c=11"), list.arrayParam);
        assertEquals(new HashSet<>(Arrays.asList("tracker.php?f=101", "tracker.php?f=102", "tracker.php?f=103")), categoryLinks());
    }

    private HashSet<String> categoryLinks() {
        HashSet<String> links = new HashSet<>();
        for (TorrentItems item : rows().getTorrentLinkArrayList()) links.add(item.getCategoryLink());
        return links;
    }

    @Test
    public void quickAccessAddsOpensAndRemovesACategory() {
        start();
        clickDrawerRow(1);
        assertEquals("Рок", drawerRow(2));
        popup(2, "Добавить в быстрый доступ");
        // The category id is stored between '!' marks in "favorityMenu".
        assertEquals("!201!", activity.getSharedPreferences("nnmcli", 0).getString("favorityMenu", ""));
        clickDrawerRow(0);
        // The top level: four groups, a divider, then the quick-access row.
        assertEquals("Рок", drawerRow(5));
        // A quick-access row opens its listing at once, with no popup.
        clickDrawerRow(5);
        waitForList();
        assertEquals(Arrays.asList("f=201"), list.arrayParam);
        assertEquals(4, rows().getItemCount());

        popup(5, "Убрать из быстрого доступа");
        // Removing the only entry leaves an empty string.
        assertEquals("", activity.getSharedPreferences("nnmcli", 0).getString("favorityMenu", ""));
        // The drawer is rebuilt so the removal shows, and the row turns back into a divider.
        activity.loadMainMenu();
        assertEquals("-", drawerRow(5));
    }

    private void search(String text) {
        ((TextView) activity.findViewById(R.id.textSearch)).setText(text);
        activity.findViewById(R.id.buttonBottomSearch).performClick();
        waitForList();
    }

    private ArrayList<String> history() {
        ListView history = activity.findViewById(R.id.right_list_view);
        ArrayList<String> rows = new ArrayList<>();
        // The history rows, newest first.
        for (int i = 0; i < history.getAdapter().getCount(); i++) rows.add((String) history.getAdapter().getItem(i));
        return rows;
    }

    @Test
    public void searchSendsTheFormAndKeepsTheHistory() {
        start();
        // Position 6 opens the search drawer on the end side, not a listing.
        clickDrawerRow(6);
        settle();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.END));
        search("libreoffice");
        // Besides the query, the form always sends o, s and tm; these are their defaults.
        assertEquals(Arrays.asList("nm=libreoffice", "o=1", "s=2", "tm=-1"), list.arrayParam);
        assertEquals(Arrays.asList("LibreOffice 7.6 (2023) Windows RUS", "LibreOffice 7.6 (2023) Linux"), titles());

        ((AutoCompleteTextView) activity.findViewById(R.id.searchSort_list)).setText("Размер", false);
        ((AutoCompleteTextView) activity.findViewById(R.id.menu_time_list)).setText("За неделю", false);
        // The chosen sort, period and this radio button change o, s and tm.
        activity.findViewById(R.id.radio_button_1).performClick();
        search("Брат");
        assertEquals(Arrays.asList("nm=Брат", "o=7", "s=1", "tm=7"), list.arrayParam);
        assertEquals(Arrays.asList("Брат (1997) BDRip 1080p", "Брат 2 (2000) BDRip 1080p"), titles());
        assertEquals(Arrays.asList("Брат", "libreoffice"), history());

        // A history row runs again, and moves to the top without a repeat.
        ListView historyView = activity.findViewById(R.id.right_list_view);
        // Position 1 is libreoffice, the older of the two queries.
        historyView.performItemClick(historyView.getAdapter().getView(1, null, historyView), 1, 1);
        waitForList();
        assertEquals("nm=libreoffice", list.arrayParam.get(0));
        assertEquals(Arrays.asList("libreoffice", "Брат"), history());

        // The keyboard's search action, within the current category.
        activity.findViewById(R.id.buttonResetSearch).performClick();
        // Reset sets the period back to all time.
        assertEquals("За всё время", ((TextView) activity.findViewById(R.id.menu_time_list)).getText().toString());
        list.clearParam();
        // Puts a category into the parameters, as an open listing would.
        list.setParam("f=", "302");
        // This scope keeps the open category's f= ahead of the search fields.
        activity.findViewById(R.id.rb_current_cat).performClick();
        TextView query = activity.findViewById(R.id.textSearch);
        query.setText("libreoffice");
        // 3 is EditorInfo.IME_ACTION_SEARCH, the search key of the soft keyboard.
        query.onEditorAction(3);
        waitForList();
        assertEquals(Arrays.asList("f=302", "nm=libreoffice", "o=1", "s=2", "tm=-1"), list.arrayParam);
        assertEquals(Arrays.asList("LibreOffice 7.6 (2023) Linux"), titles());

        // An empty query sends the rest alone and leaves the history as it is.
        activity.findViewById(R.id.rb_every_where).performClick();
        search("");
        // With an empty query nm= is left out and the rest are still sent.
        assertEquals(Arrays.asList("o=1", "s=2", "tm=-1"), list.arrayParam);
        assertEquals(Arrays.asList("libreoffice", "Брат"), history());

        // Back returns to the unfiltered list.
        search("Брат");
        // After a search, back reloads without parameters, and the activity keeps running.
        activity.onBackPressed();
        waitForList();
        assertTrue(list.arrayParam.isEmpty());
        assertEquals(TrackerStandIn.PAGE_SIZE, rows().getItemCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void voiceSearchRunsTheFirstResultOrTellsThereIsNone() {
        start();
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // handles an intent; the app answers with this toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_voice_search);
        assertEquals("Голосовой поиск недоступен", ShadowToast.getTextOfLatestToast());

        // With it off, the intent is only recorded, so the test can answer it with a result.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        shadowOf(activity).clickMenuItem(R.id.action_voice_search);
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("брат 2", "брат")));
        // Only the first result, "брат 2", is searched.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, heard);
        waitForList();
        assertEquals(Arrays.asList("Брат 2 (2000) BDRip 1080p"), titles());
    }

    @Test
    public void reloadAndSwipeLoadTheListAgainWithItsParameters() throws Exception {
        start();
        list.setParam("f=", "202");
        ArrayList<TorrentItems> before = rows().getTorrentLinkArrayList();
        shadowOf(activity).clickMenuItem(R.id.reload);
        waitForList();
        // Reload makes a new row list with f=202 kept, which gives two rows.
        assertNotSame(before, rows().getTorrentLinkArrayList());
        assertEquals(2, rows().getItemCount());

        before = rows().getTorrentLinkArrayList();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection lets the test call onRefresh as a finished swipe would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitForList();
        assertNotSame(before, rows().getTorrentLinkArrayList());
        assertEquals(2, rows().getItemCount());
        // The refresh spinner is turned off once the load ends.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() {
        start();
        RecyclerView view = activity.findViewById(R.id.recViewTorrentList);
        ArrayList<String> firstPage = titles();
        // Scrolling far past the end reaches the last row, which makes the list load and append
        // the next page.
        view.scrollBy(0, 100000);
        waitForList();
        ArrayList<String> both = titles();
        assertEquals(2 * TrackerStandIn.PAGE_SIZE, both.size());
        assertEquals(firstPage, both.subList(0, TrackerStandIn.PAGE_SIZE));
        // No title repeats, so the second page does not duplicate the first.
        assertEquals(both.size(), new HashSet<>(both).size());
        // currPage counts from 0, so one appended page gives 1.
        assertEquals(1, rows().getCurrPage());

        shadowOf(activity).clickMenuItem(R.id.reload);
        waitForList();
        // Reload goes back to the first page alone.
        assertEquals(firstPage, titles());
        assertEquals(0, rows().getCurrPage());
    }

    @Test
    public void anEmptyNextPageAppendsNothingAndOpensNoSettings() {
        start();
        list.setParam("f=", "202");
        list.loadTorrentItems();
        waitForList();
        // Asks for a page that comes back empty.
        list.setParam("start=", "2");
        list.loadTorrentItems();
        waitForList();
        // The two rows stay, the page stays 0, and no failure is signalled.
        assertEquals(2, rows().getItemCount());
        assertEquals(0, rows().getCurrPage());
        assertFalse(settingsOpen());
        // After the empty page the start parameter is left as an empty string, while f=202 stays.
        assertEquals(Arrays.asList("f=202", ""), list.arrayParam);
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() {
        start();
        activity.onBackPressed();
        assertEquals("Нажмите «Назад» ещё раз для выхода", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 3.1 seconds pass, beyond the three-second window, so the next press only warns again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Pressed within three seconds of the previous press, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
