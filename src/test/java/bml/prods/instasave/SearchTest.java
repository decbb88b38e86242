/*
 * Tests the search screen reached from the Popular button. Its pager holds two pages: photos,
 * which shows popular media and searches by tag, and people, which searches users by name and
 * opens their info. Queries are submitted through the action bar's SearchView and then settled. A
 * query containing a non-word character sends no request.
 */
package bml.prods.instasave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import bml.prods.instasave.fragments.FragmentUserInfo;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class SearchTest extends AppTest {
    /**
     * Opened fresh for each test by openSearch.
     */
    private ConcreteBaseActivity activity;

    @Before
    public void openSearch() {
        activity = Host.signedIn("alice-token");
        GridsTest.open(activity, R.id.buttonPopular);
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /**
     * Finds a page's fragment by the "android:switcher:" + pager id + ":" + position tag that
     * FragmentPagerAdapter gives its pages, in the child fragment manager of the search fragment.
     */
    private View page(int position) {
        Fragment search = Host.shown(activity);
        return search.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private List<String> photoIds() {
        return GridsTest.ids((GridView) page(0).findViewById(R.id.gridView1));
    }

    /**
     * Passing true submits the query as if the user had pressed search, and settling lets the
     * results arrive before the caller reads them.
     */
    private void search(String query) {
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.action_search));
        searchView.setQuery(query, true);
        Host.settle();
    }

    @Test
    public void photosPageShowsPopularMediaAndSearchesByTag() {
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals("Photos", pager().getAdapter().getPageTitle(0));
        List<String> popular = photoIds();
        assertEquals(12, popular.size());
        // The popular page holds 12 items, with m2 first.
        assertEquals("m2", popular.get(0));

        search("sunset");
        // A tag search replaces them with three results, newest id first.
        assertEquals(List.of("m8", "m4", "m1"), photoIds());
    }

    @Test
    public void peoplePageSearchesUsersByNameAndOpensTheirInfo() {
        pager().setCurrentItem(1);
        Host.settle();
        TextView footer = (TextView) page(1).findViewById(R.id.footer);
        // Before any search, the people page shows the empty footer and a visible search button.
        assertEquals(activity.getString(R.string.nothing_to_show), footer.getText().toString());
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.buttonSearch).getVisibility());

        search("car");
        ListView list = (ListView) page(1).findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // A search that finds someone hides the search button.
        assertEquals(View.GONE, page(1).findViewById(R.id.buttonSearch).getVisibility());
        // Idling the main looper lets the list lay out its row before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("carol", ((TextView) list.getChildAt(0).findViewById(R.id.userName)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.settle();
        assertTrue(Host.shown(activity) instanceof FragmentUserInfo);
        assertEquals("Carol Reyes", ((TextView) activity.findViewById(R.id.textViewFullname)).getText().toString());
        // The user info screen lists carol's media, newest first.
        assertEquals(List.of("m10", "m9", "m8"), GridsTest.ids(activity));
    }

    @Test
    public void queryWithANonWordCharacterSendsNothing() {
        // The space makes the query fail the check, so no service is started and the photos page
        // keeps its 12 popular items.
        search("sun set");
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(12, photoIds().size());
    }
}
