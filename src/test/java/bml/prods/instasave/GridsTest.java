/*
 * Tests the photo grids of the signed-in activity. The tests check which media each tab lists and
 * how the footer reports fetching and empty results. They also check that a new activity's first
 * page comes without a request until refresh, and that the filter and grid size preferences apply
 * to an already open grid. Helpers read the media ids straight from the grid's adapter, and they
 * click a tab button and then settle, so that its requests are answered before the assertions run.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import bml.prods.instasave.model.Media;
import bml.prods.instasave.views.ImageAdapter;
import bml.prods.instasave.views.VideoAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class GridsTest extends AppTest {

    static GridView grid(ConcreteBaseActivity activity) {
        return (GridView) activity.findViewById(R.id.gridView1);
    }

    static List<String> ids(ConcreteBaseActivity activity) {
        return ids(grid(activity));
    }

    static List<String> ids(GridView grid) {
        List<String> ids = new ArrayList<>();
        // Items are cast to Media, so this works for the plain, image and video adapters alike.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) ids.add(((Media) grid.getAdapter().getItem(i)).getMediaId());
        return ids;
    }

    static void open(ConcreteBaseActivity activity, int button) {
        activity.findViewById(button).performClick();
        Host.settle();
    }

    @Test
    public void feedLoadsEveryPageUntilTheScreenIsFullWithThumbnails() {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        // Newest first; signedIn has already settled, so every page the feed requested has
        // arrived.
        assertEquals(List.of("m10", "m9", "m8", "m7", "m6", "m5", "m4"), ids(activity));
        // Cells are laid out after the adapter fills, so this waits until all seven children exist
        // and each has a drawable.
        Host.waitUntil(() -> Host.thumbnailsShown(grid(activity)) && grid(activity).getChildCount() == 7);
        assertEquals(View.GONE, activity.findViewById(R.id.gridFooter).getVisibility());
        // INVISIBLE rather than GONE keeps the cell's layout the same whether or not the camera
        // mark shows.
        assertEquals(View.VISIBLE, grid(activity).getChildAt(4).findViewById(R.id.camera).getVisibility());
        assertEquals(View.INVISIBLE, grid(activity).getChildAt(3).findViewById(R.id.camera).getVisibility());
    }

    @Test
    public void ownAndLikedGridsShowTheirLists() {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        open(activity, R.id.buttonOwn);
        assertEquals(List.of("m3", "m2", "m1"), ids(activity));
        open(activity, R.id.buttonLiked);
        assertEquals(List.of("m2", "m5", "m9"), ids(activity));
    }

    @Test
    public void footerShowsFetchingThenNothingToShow() {
        // Set before sign-in and committed synchronously, so the grid opens with filter 2 already
        // in force.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_filter", "2").commit();
        ConcreteBaseActivity activity = Host.signedIn("carol-token");
        activity.findViewById(R.id.buttonOwn).performClick();
        // Only the main looper runs here, not the services, so the footer is caught while the
        // request is still outstanding; settle() then lets it be answered.
        shadowOf(Looper.getMainLooper()).idle();
        TextView footer = (TextView) activity.findViewById(R.id.gridFooter);
        assertEquals(activity.getString(R.string.fetching), footer.getText().toString());
        assertEquals(View.VISIBLE, footer.getVisibility());
        Host.settle();
        assertEquals(activity.getString(R.string.nothing_to_show), footer.getText().toString());
    }

    @Test
    public void footerFollowsAFilterChangeOnAnOpenGrid() {
        ConcreteBaseActivity activity = Host.signedIn("carol-token");
        open(activity, R.id.buttonOwn);
        TextView footer = (TextView) activity.findViewById(R.id.gridFooter);
        // No settle follows this commit: the footer must change as soon as the preference does.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_filter", "2").commit();
        assertEquals(activity.getString(R.string.nothing_to_show), footer.getText().toString());
        assertEquals(View.VISIBLE, footer.getVisibility());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_filter", "0").commit();
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void firstPagesComeFromTheCacheAndRefreshAsksTheServer() {
        Host.signedIn("alice-token");
        // A second activity built after sign-in. With only the looper idled and no service
        // started, its seven items must come from what was already loaded.
        ConcreteBaseActivity activity = Robolectric.buildActivity(ConcreteBaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(7, grid(activity).getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh does start a service, and the count is still seven once it is answered.
        assertNotNull(shadowOf(app).peekNextStartedService());
        Host.settle();
        assertEquals(7, grid(activity).getAdapter().getCount());
    }

    @Test
    public void filterAndGridSizePreferencesTakeEffectOnAnOpenGrid() {
        ConcreteBaseActivity activity = Host.signedIn("alice-token");
        open(activity, R.id.buttonOwn);
        // Three columns when no grid size has been set.
        assertEquals(3, grid(activity).getNumColumns());

        // Filter 1 swaps in an image adapter and filter 2 a video adapter, each changing the
        // listed ids at once, with no settle.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_filter", "1").commit();
        assertTrue(grid(activity).getAdapter() instanceof ImageAdapter);
        assertEquals(List.of("m2", "m1"), ids(activity));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_filter", "2").commit();
        assertTrue(grid(activity).getAdapter() instanceof VideoAdapter);
        assertEquals(List.of("m3"), ids(activity));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_grid_size", "2").commit();
        Host.settle();
        assertEquals(2, grid(activity).getNumColumns());
    }
}
