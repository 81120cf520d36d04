package com.calsatix.nnmclient;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import stub.RunApp;
import stub.TrackerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        RunApp.startStandIn();
    }

    @Test
    public void startShowsTheTrackersRows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recViewTorrentList);
        RunApp.waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals("NNM Club", activity.getSupportActionBar().getTitle());
        assertEquals(TrackerStandIn.PAGE_SIZE, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        String today = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        assertEquals(today + " Windows 10 Pro 22H2 x64 (2023) RUS (95/20) 5.08 GB ",
                ((TextView) first.itemView.findViewById(R.id.textViewLink)).getText().toString());
        assertEquals("Windows ", ((TextView) first.itemView.findViewById(R.id.textViewCategoryLink)).getText().toString());
    }
}
