/*
 * Lists the users found by a search, with a footer for the fetching and nothing-to-show states and
 * a button that opens the search action. It makes no request on start: a request begins only when
 * FragmentSearch passes a query to doSearchRequest, which marks the request pending, refreshes the
 * footer and calls searchUser. The response replaces data. The inner adapter and updateViews both
 * read that same inherited field, so the list and the footer follow the last result. Tapping a row
 * opens that user's info screen.
 */
package bml.prods.instasave.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bml.prods.instasave.R;
import bml.prods.instasave.TypefaceManager;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.User;
import bml.prods.instasave.rest.service.RestServiceError;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class FragmentUserList extends RestRequestFragment<List<User>> {

    /**
     * Created in onCreate, so the same adapter is reused when the view is rebuilt.
     */
    private MyListAdapter listAdapter;
    private ListView listView;
    private Button searchButton;
    private TextView footer;
    /**
     * Captured so the search button can find action_search; the button relies on
     * onCreateOptionsMenu having run before it is tapped.
     */
    private Menu menu;

    public static FragmentUserList newInstance() {
        FragmentUserList fragment = new FragmentUserList();
        return fragment;
    }

    @Override
    protected String getName() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used only to obtain the adapter's LayoutInflater.
        listAdapter = new MyListAdapter(instaSaveApplication);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_userlist, container, false);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter reads rows straight from data in the same order, so the clicked
                // position indexes the matching user.
                activityInterface.setFragmentViewUserInfoVisible(data.get(position).getId());
            }
        });

        searchButton = (Button) view.findViewById(R.id.buttonSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the search action in the options menu, the same item FragmentSearch
                // listens on.
                MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));
            }
        });

        footer = (TextView) view.findViewById(R.id.footer);

        TypefaceManager typefaceManager = instaSaveApplication.getTypefaceManager();
        typefaceManager.setTypeface((ViewGroup) view.findViewById(R.id.topLevel));

        // Sets the footer, button and list for the current state, for example "nothing to show"
        // before any search.
        updateViews();

        return view;
    }

    @Override
    public void doSearchRequest(String query) {
        // super sets isRequestingData, so the following updateViews shows the fetching text.
        super.doSearchRequest(query);
        updateViews();
        // The id is kept so onStart and onStop can reattach or detach the callback while this
        // search is pending.
        requestId = restServiceHelper.searchUser(accessToken, query, restServiceHelperCallback);
    }

    /**
     * Three states: while a request is pending, the fetching text is shown and the list is left as
     * it was; after an empty or null result, the nothing-to-show text and the search button appear
     * and the list is hidden; otherwise the footer and button are hidden and the list is shown.
     */
    private void updateViews() {
        if (isRequestingData) {
            footer.setText(instaSaveApplication.getString(R.string.fetching));
            footer.setVisibility(View.VISIBLE);
        } else if (isDataEmpty()) {
            footer.setText(instaSaveApplication.getString(R.string.nothing_to_show));
            searchButton.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            footer.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void doOnStartRequest() {
    }

    @Override
    protected boolean isDataEmpty() {
        // A null list and an empty result list both count as empty.
        return data == null || data.size() == 0;
    }

    @Override
    public void responseSuccess(IGResponse<List<User>> response) {
        data = response.getData();
        // The adapter is notified before updateViews makes the list visible, so it shows the new
        // rows.
        listAdapter.notifyDataSetChanged();
        updateViews();
    }

    @Override
    public void responseFailure(RestServiceError error) {
        // true shows a toast; updateViews then leaves the fetching state, because the base
        // callback has already cleared isRequestingData.
        treatRequestExeptions(error, true);
        updateViews();
    }

    /**
     * Reads the outer fragment's data field directly, with no copy, so notifyDataSetChanged is all
     * it needs after data is replaced.
     */
    private class MyListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MyListAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The count is 0 until the first response, so the list stays empty while data is null.
            return data != null ? data.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return data != null ? data.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // A recycled row is reused as is; only a missing one is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.listview_user, viewGroup, false);
            }

            TextView userName = (TextView) view.findViewById(R.id.userName);
            // getView is called only for positions below getCount, so data is non-null here.
            userName.setText(data.get(i).getUsername());

            TextView fullName = (TextView) view.findViewById(R.id.fullName);
            fullName.setText(data.get(i).getFullName());

            TypefaceManager typefaceManager = instaSaveApplication.getTypefaceManager();
            typefaceManager.setTypeface(userName);
            typefaceManager.setTypeface(fullName);

            ImageView userImage = (ImageView) view.findViewById(R.id.userImage);
            // DiskCacheStrategy.NONE keeps these avatars out of Glide's disk cache.
            Glide.with(FragmentUserList.this).load(data.get(i).getProfilePicture()).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(userImage);

            return view;
        }
    }
}
