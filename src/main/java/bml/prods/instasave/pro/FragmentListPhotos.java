/*
 * Shows a grid of Instagram photos for one feed type, lets the user tick images and saves the
 * ticked ones. A RequestTask fetches a page in the background into its own response, then on the
 * UI thread appends it to the shared _response that the LazyAdapter draws from and grows _selected
 * to one flag per loaded photo. The grid asks for further pages through requestMoreData, which
 * sets _more so the next task follows the stored next cursor. refresh empties the response, flags
 * and cursor before fetching again. _type must be set with setType before onCreate, or be restored
 * from saved state, since onCreate calls equals on it.
 */
package bml.prods.instasave.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bml.prods.instasave.instagramapi.InstagramApi;
import bml.prods.instasave.instagramapi.InstagramResponse;

import java.util.LinkedList;

public class FragmentListPhotos extends Fragment {
	private EndlessGridView _gridView;
	/**
	 * One flag per entry in _response._objects, at the same index; it is cleared on reset and
	 * padded with false after each fetch.
	 */
	private LinkedList<Boolean> _selected;
	private InstagramResponse _response;
	private LazyAdapter _adapter;
	/**
	 * True while fetching a following page: doInBackground then calls getMore instead of a
	 * first-page request; reset by onCreate, refresh and any failed fetch.
	 */
	private boolean _more;
	/**
	 * The fetch now running, so stopRequestTask can cancel it; set in onPreExecute and cleared in
	 * onPostExecute.
	 */
	private RequestTask _requestTask;
	private TextView _footer;

	public BaseActivity.FragmentType _type;

	public enum PhotosType {
		OWN, LIKED, POPULAR, MORE
	}

	public void setType(BaseActivity.FragmentType type) {
		_type = type;
	}

	/**
	 * The adapter receives the same response and flag list objects this fragment later mutates, so
	 * changes show after notifyDataSetChanged without handing it new data.
	 */
	public FragmentListPhotos() {
		_selected = new LinkedList<Boolean>();
		_response = new InstagramResponse();
		_adapter = new LazyAdapter(_response, _selected);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Reverses the toString written under "type" in onSaveInstanceState.
			_type = BaseActivity.FragmentType.valueOf((String) savedInstanceState.get("type"));
		}
		setHasOptionsMenu(true);
		_adapter.setActivity(getActivity(), !_type.equals(BaseActivity.FragmentType.POPULAR));
		// Starts every creation with no photos, flags or cursor; onResume then sees an empty
		// adapter and fetches the first page.
		_selected.clear();
		_more = false;
		_response.reset();
		_adapter.notifyDataSetChanged();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putString("type", _type.toString());
		super.onSaveInstanceState(outState);
	}

	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_photos, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.action_save:
			save();
			break;
		case R.id.action_refresh:
			refresh();
			break;
		case R.id.action_select_all:
			// Covers only photos already loaded; updateView repaints just the cells now on screen.
			for (int i = 0; i < _selected.size(); i++) {
				_selected.set(i, true);
				updateView(i);
			}
			break;
		case R.id.action_select_none:
			for (int i = 0; i < _selected.size(); i++) {
				_selected.set(i, false);
				updateView(i);
			}
			break;
		default:
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_photos, container, false);
		rootView.setLayoutParams(((BaseActivity) getActivity()).getMainFragmentLayoutParams());

		_gridView = (EndlessGridView) rootView.findViewById(R.id.gridView1);
		_gridView.setFragment(this);
		_footer = (TextView) rootView.findViewById(R.id.footer);
		_gridView.setAdapter(_adapter);
		_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Relies on _selected holding an entry for every shown position, which
				// onPostExecute ensures before it notifies the adapter.
				_selected.set(position, !_selected.get(position));
				updateView(position);
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		// Fetches only when nothing is loaded, so coming back to the fragment keeps the list
		// instead of reloading it.
		if (_adapter.getCount() == 0) {
			new RequestTask().execute(_type);
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_adapter.getImageLoader().clearNotPermanentCache();
	}

	public void refresh() {
		_more = false;
		_response.reset();
		_adapter.notifyDataSetChanged();
		_selected.clear();
		// The second argument is never read; it only makes params longer than one, which
		// doInBackground treats as a refresh and passes false to getLiked or getOwn.
		new RequestTask().execute(_type, BaseActivity.FragmentType.LOGIN);
	}

	public void requestMoreData() {
		_more = true;
		new RequestTask().execute(_type);
	}

	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Grid children exist only for visible cells, so the data index is shifted by the first
	 * visible position: with first visible 12, item 15 is child 3. Items off screen are skipped.
	 */
	private void updateView(int itemIndex) {
		int firstListItemPosition = _gridView.getFirstVisiblePosition();
		int lastListItemPosition = _gridView.getLastVisiblePosition();
		if (itemIndex <= lastListItemPosition && itemIndex >= firstListItemPosition) {
			View view = _gridView.getChildAt(itemIndex - firstListItemPosition);
			ImageView iv = (ImageView) view.findViewById(R.id.grid_item_selected);
			iv.setVisibility(_selected.get(itemIndex) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Counts ticked photos; with none it shows a hint, otherwise it asks for confirmation showing
	 * the count and the stored path, and on yes copies the ticked objects in order into a new
	 * response for SaveImagesTask.
	 */
	private void save() {
		int selectedCount = 0;
		for (int i = 0; i < _selected.size(); i++) {
			if (_selected.get(i)) {
				selectedCount++;
			}
		}

		if (selectedCount == 0) {
			Toast.makeText(getActivity(), R.string.select_one_image, Toast.LENGTH_LONG).show();
		} else {
			String path = BaseActivity._preferences.getString("path", null);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(String.format(getString(R.string.save_selected), selectedCount, path))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							InstagramResponse res = new InstagramResponse();
							for (int i = 0; i < _selected.size(); i++) {
								if (_selected.get(i)) {
									res._objects.add(_response._objects.get(i));
								}
							}
							new SaveImagesTask(getActivity(), _type, res).execute();
						}
					}).setNegativeButton(R.string.no, null);
			builder.show();
		}
	}

	private class RequestTask extends AsyncTask<BaseActivity.FragmentType, Void, Boolean> {
		/**
		 * Taken while the fragment is attached; getActivity() may be null by the time the
		 * background work runs.
		 */
		private InstagramApi _api;
		/**
		 * Filled in the background and joined to the adapter's response on the UI thread.
		 */
		private InstagramResponse _page = new InstagramResponse();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_footer.setVisibility(View.VISIBLE);
			_requestTask = this;
			_api = ((BaseActivity) getActivity()).getInstagramApi();
			// The page starts from the current next cursor so getMore continues where the last
			// page ended; fetching into _page keeps the background thread off the response the
			// adapter reads.
			_page._next = _response._next;
		}

		@Override
		protected Boolean doInBackground(BaseActivity.FragmentType... params) {
			boolean refreshed = (params.length > 1);
			// _more wins over the type; a type other than LIKED, OWN or POPULAR returns true
			// without fetching.
			return (_more ? _api.getMore(_page) : (params[0]
					.equals(BaseActivity.FragmentType.LIKED) ? _api
					.getLiked(_page, !refreshed) : (params[0].equals(BaseActivity.FragmentType.OWN) ? _api
					.getOwn(_page, !refreshed) : (params[0]
					.equals(BaseActivity.FragmentType.POPULAR) ? _api
					.getPopular(_page) : true))));
		}

		@Override
		protected void onPostExecute(Boolean res) {
			_footer.setVisibility(View.GONE);
			// Objects and cursor are merged even when the fetch reports failure.
			_response._objects.addAll(_page._objects);
			_response._next = _page._next;
			if (res && _response != null) {
				// Appends false until both lists have the same length: 20 flags and 40 objects
				// gives 20 new false entries, and existing ticks are kept.
				for (int i = 0; i < _response._objects.size(); i++) {
					if (i >= _selected.size()) {
						_selected.add(false);
					}
				}
				_adapter.notifyDataSetChanged();
				_gridView.setHasMore(true);
			} else {
				// Tells the grid to stop asking for pages and leaves first-page mode for the next
				// fetch.
				_gridView.setHasMore(false);
				_more = false;
			}
			_gridView.setLoading(false);
			_requestTask = null;
		}
	}

	/**
	 * Cancels the running fetch, if there is one.
	 */
	public void stopRequestTask() {
		if (_requestTask != null) {
			_requestTask.cancel(true);
		}
	}
}
