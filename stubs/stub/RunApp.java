/*
 * STAND-IN for the device. Runs the app's MainActivity under Robolectric (the host) against the
 * stand-in tracker (TrackerStandIn), with the preferences a configured device would have, waits
 * for the list, prints the title and the rows shown, and stops the server. The README's start
 * command:
 *   mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 * The tests start the stand-in and wait for the app through it too.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsatix.nnmclient.MainActivity;
import com.calsatix.nnmclient.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    static HttpServer server;
    /** The stand-in's address, http://127.0.0.1:PORT */
    public static String site;

    /** Starts the stand-in once, and saves the preferences of a device set up to use it. */
    public static String startStandIn() throws IOException {
        if (server == null) {
            server = TrackerStandIn.start(0, "stubs/topics.tsv");
            site = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("nnmcli", Context.MODE_PRIVATE).edit()
                .putString("mirrorName", site + "/forum/")
                .putString("listLink", site + "/lists/")
                .putString("ratingLink", site + "/rating/")
                .commit();
        return site;
    }

    /** Runs the main looper until done, for ten seconds at most. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws IOException {
        startStandIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recViewTorrentList);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        System.out.println(activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.textViewLink);
            TextView category = list.getChildAt(i).findViewById(R.id.textViewCategoryLink);
            System.out.println(row.getText() + " | " + category.getText());
        }
        server.stop(0);
        server = null;
    }
}
