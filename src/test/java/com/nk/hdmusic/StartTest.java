/*
 * Checks the first screen and the buttons and menu key that open the player and settings from both
 * main screens. It also tests EndlessRecyclerViewScrollListener on a bare RecyclerView. The first
 * test prints the visible view tree built by describe, together with the site address from MyApps,
 * so the output shows what the start screen holds.
 */
package com.nk.hdmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nk.hdmusic.activity.MenuActivity;
import com.nk.hdmusic.view.EndlessRecyclerViewScrollListener;
import com.nk.hdmusic.view.MusicDownloadActivity;
import com.nk.hdmusic.view.MusicPlayerActivity;
import com.nk.hdmusic.view.MusicSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    /** The start job; also what the README's start command prints. */
    @Test
    public void launcherOpensWithItsViews() {
        MusicSearchActivity activity = Robolectric.buildActivity(MusicSearchActivity.class).setup().get();
        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), "", screen);
        System.out.println("What the first screen shows (site: " + MyApps.site() + "):\n" + screen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layButtons).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.laySearch).getVisibility());
        assertEquals(0, list(activity).getAdapter().getItemCount());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.linearAdsz)).getChildCount());
    }

    /**
     * Appends one line per visible view, indented two spaces per level: the class name, the
     * resource entry name when the id is positive, and the quoted text for a TextView. It then
     * recurses into children; a view that is not VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        out.append(indent).append(view.getClass().getSimpleName()).append(' ').append(id);
        if (view instanceof TextView) out.append(" \"").append(((TextView) view).getText()).append('"');
        out.append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
        }
    }

    @Test
    public void playerAndSettingsOpenFromBothScreensByButtonAndMenuKey() {
        for (Activity screen : new Activity[]{searchScreen(), Robolectric.buildActivity(MusicDownloadActivity.class).setup().get()}) {
            screen.findViewById(R.id.btnPlayer).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each assert sees
            // only the intent started by the click or key just before it.
            assertEquals(MusicPlayerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            screen.findViewById(R.id.btnSettings).performClick();
            assertEquals(MenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            screen.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            assertEquals(MenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void endlessScrollListenerLoadsMoreNearTheEndOncePerGrowth() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager layoutManager = new LinearLayoutManager(list.getContext());
        list.setLayoutManager(layoutManager);
        // The count sits in a one-element array so that the anonymous adapter, which can only
        // capture effectively final locals, sees it change to 30.
        int[] rows = {20};
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return rows[0];
            }
        });
        int[] loads = {0};
        list.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loads[0]++;
                // Pages must arrive numbered 1, then 2, one per load.
                assertEquals(loads[0], page);
            }
        });
        // Rows are 100 px and the list 500 px, so five rows show. Scrolling 1000 px shows rows 10
        // to 14 with no load, and 1400 px shows 14 to 18 and brings the first load. At 1500 px,
        // the end of 20 rows, no second load comes while the count is unchanged.
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);
        list.scrollBy(0, 1000);
        assertEquals(0, loads[0]);
        list.scrollBy(0, 400);
        assertEquals(1, loads[0]);
        list.scrollBy(0, 100);
        assertEquals(1, loads[0]);
        rows[0] = 30;
        list.getAdapter().notifyDataSetChanged();
        // The list is in no window, so notifyDataSetChanged brings no layout pass by itself and
        // layout is called to take in the 30 rows. A further 100 px shows up to row 20 with no
        // load, and scrolling to the end, row 29, brings page 2.
        list.layout(0, 0, 100, 500);
        list.scrollBy(0, 100);
        assertEquals(1, loads[0]);
        list.scrollBy(0, 1000);
        assertEquals(2, loads[0]);
    }
}
