/*
 * Hosts a two-page tabbed pager (popular photos and a user list) under a search action in the
 * options menu, and sends each submitted query to whichever page is showing. The pager adapter
 * records every page fragment it instantiates in a position-keyed map and removes it when
 * destroyed, so the query listener can reach the live page directly. A submitted query is filtered
 * by a regex, stored in searchQuery and passed to that page's doSearchRequest. When the search box
 * loses focus, the item collapses and both the box and searchQuery are cleared.
 */
package bml.prods.instasave.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bml.prods.instasave.R;

import com.astuetz.PagerSlidingTabStrip;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentSearch extends Fragment {

    /**
     * Set in onCreateView; the query listener reads it, so it relies on the view having been
     * created first.
     */
    private ViewPager pager;
    /**
     * The last accepted query, reset to empty whenever the search box loses focus.
     */
    private String searchQuery = "";

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, so the search action and its
        // listeners would not exist.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // A new adapter is built for every view creation; its constructor binds it to this
        // fragment's child fragment manager.
        MyPagerAdapter pagerAdapter = new MyPagerAdapter();

        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view
                .findViewById(R.id.tabs);
        // The tab strip takes its tab titles from the adapter's getPageTitle, which is why the
        // adapter is set on the pager first.
        tabs.setViewPager(pager);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // MenuItemCompat returns the item's action view, which the cast requires to be the support
        // SearchView.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Without MULTILINE, ^ and $ anchor the whole input, so the loop yields either the
                // entire query or nothing: "sunset" is kept, while "sun set" or "#sunset" become
                // "" and no request is sent.
                Pattern pattern = Pattern.compile("^\\w*$");
                Matcher matcher = pattern.matcher(query);
                StringBuilder sb = new StringBuilder();
                while (matcher.find()) {
                    sb.append(matcher.group());
                }
                searchQuery = sb.toString();
                if (searchQuery.length() > 0) {
                    MyPagerAdapter adapter = (MyPagerAdapter) pager.getAdapter();
                    // The cast requires every page to be a RestRequestFragment; a null result
                    // means the current page is not instantiated yet, and the query is dropped.
                    RestRequestFragment fragment = (RestRequestFragment) adapter.getRegisteredFragment(pager.getCurrentItem());
                    if (fragment != null) {
                        fragment.doSearchRequest(searchQuery);
                    }
                }
                // Dropping focus triggers the focus listener below, which collapses the item and
                // resets the text and searchQuery.
                searchView.clearFocus();
                // Returning true marks the submit as handled, so SearchView does not run its own
                // default search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // False leaves each keystroke to SearchView; typing alone never starts a request.
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // MenuItem.collapseActionView exists only from API 14, hence the version
                    // check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        searchItem.collapseActionView();
                    }
                    // Passing false clears the box without submitting the empty text.
                    searchView.setQuery("", false);
                    searchQuery = "";
                }
            }
        });

    }

    /**
     * Keeps a position-to-fragment map next to FragmentPagerAdapter's own bookkeeping, so callers
     * can get the live page for a position.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {

        private static final int NUMBER_OF_FRAGMENTS = 2;

        /**
         * Holds only pages that are currently instantiated; a lookup for any other position
         * returns null.
         */
        private SparseArray<Fragment> registeredFragments;

        public MyPagerAdapter() {
            // The child fragment manager nests the pages inside this fragment rather than the
            // activity.
            super(getChildFragmentManager());
            registeredFragments = new SparseArray<>(NUMBER_OF_FRAGMENTS);
        }

        @Override
        public int getCount() {
            return NUMBER_OF_FRAGMENTS;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no existing fragment for the
            // position; positions outside 0 and 1 yield null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = FragmentListPhotos.newInstance(FragmentListPhotos.RequestType.POPULAR);
                    break;
                case 1:
                    fragment = FragmentUserList.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.photos);
                    break;
                case 1:
                    title = getResources().getString(R.string.people);
                    break;
            }
            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super either re-attaches an existing or restored fragment or creates one through
            // getItem, so recording here covers both cases.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the page is detached, so getRegisteredFragment never
            // returns a destroyed page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
