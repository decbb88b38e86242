/*
 * Shows a selectable grid of media for one RequestType, fetched page by page through the inherited
 * restServiceHelper. doRequest starts a call, responseSuccess replaces or appends items in both
 * the data list and the adapter, and requestMoreData follows paginationNext until no next page is
 * left. Taps toggle selection, long presses open one item, and save hands the selected items to
 * the activity's save dialog. While the fragment is attached, changes to the filter or grid-size
 * preference rebuild the adapter or the column count.
 */
package bml.prods.instasave.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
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

import bml.prods.instasave.BaseActivity;
import bml.prods.instasave.R;
import bml.prods.instasave.model.IGResponse;
import bml.prods.instasave.model.Media;
import bml.prods.instasave.rest.service.RestServiceError;
import bml.prods.instasave.views.AllAdapter;
import bml.prods.instasave.views.BaseGridAdapter;
import bml.prods.instasave.views.EndlessGridView;
import bml.prods.instasave.views.ImageAdapter;
import bml.prods.instasave.views.VideoAdapter;

import java.util.LinkedList;
import java.util.List;

public class FragmentListPhotos extends RestRequestFragment<List<Media>> implements SharedPreferences.OnSharedPreferenceChangeListener{


	public static final String REQUEST_TYPE_ARG = "requestType";
	private static final String USER_ID_ARG = "userId";

	Handler handler  = new Handler();
	
	
	protected BaseGridAdapter adapter;
	protected EndlessGridView gridView;
	private TextView footer;
	private String userId;

	/**
	 * Set only by requestMoreData. It tells the next responseSuccess to append rather than
	 * replace, and it is cleared after every success or failure.
	 */
	private boolean appendNextResponse;

	/**
	 * Next-page URL from the last response's pagination. Null means there is no further page,
	 * which makes requestMoreData do nothing.
	 */
	private String paginationNext;
	
	private RequestType requestType;
	
	public static FragmentListPhotos newInstance(RequestType requestType){
		FragmentListPhotos fragment = new FragmentListPhotos();
		Bundle args = new Bundle();
		// Only the enum ordinal is stored; onCreate maps it back through RequestType.values().
		args.putInt(REQUEST_TYPE_ARG, requestType.ordinal());
        fragment.setArguments(args);
		return fragment;
	}
	
	public static FragmentListPhotos newInstance(String userId){
		FragmentListPhotos fragment = new FragmentListPhotos();
		Bundle args = new Bundle();
		args.putInt(REQUEST_TYPE_ARG, RequestType.CUSTOM_USER.ordinal());
		args.putString(USER_ID_ARG, userId);
        fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	protected String getName() {
		return  "FragmentListPhotos_"+requestType.toString();
	}

	public FragmentListPhotos() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// data keeps every fetched item, so onSharedPreferenceChanged can refill a freshly built
		// adapter from it.
		data = new LinkedList<Media>();
		if(savedInstanceState != null){
			// onSaveInstanceState always writes the ordinal, so restored state takes priority over
			// the arguments. userId may be null for types other than CUSTOM_USER.
			requestType = RequestType.values()[savedInstanceState.getInt(REQUEST_TYPE_ARG,-1)];
			userId = savedInstanceState.getString(USER_ID_ARG);
		}
		else if(getArguments()!=null){
			int ordinal = getArguments().getInt(REQUEST_TYPE_ARG);
			requestType = RequestType.values()[ordinal];
			if(requestType.equals(RequestType.CUSTOM_USER)){
				userId = getArguments().getString(USER_ID_ARG);
			}
		}
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// instaSaveApplication is set by super.onAttach, so this line must follow it. onDetach
		// removes the listener again.
		PreferenceManager.getDefaultSharedPreferences(instaSaveApplication).registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		PreferenceManager.getDefaultSharedPreferences(instaSaveApplication).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(REQUEST_TYPE_ARG, requestType.ordinal());
		if(userId!=null)
			outState.putString(USER_ID_ARG, userId);
		super.onSaveInstanceState(outState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_list_photos, container, false);
		gridView = (EndlessGridView) rootView.findViewById(R.id.gridView1);
		gridView.setFragment(this);
		// Passing false keeps an adapter that survived an earlier view, so its loaded items and
		// selections remain when the view is rebuilt.
		setupCorrectAdapter(false);
		setupCorrectGridSize();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if("pro".contains("free") && data.get(position).isVideo()){
					activityInterface.setActiveFragment(BaseActivity.FragmentType.PRO);
				}
				else{
					adapter.toggleSelected(position);
					updateView(position);
				}
				SharedPreferences prefs = instaSaveApplication.getPreferences();
				int startUps = prefs.getInt("startUps", 0);
				// Once startUps exceeds 5, a tap shows the help dialog. The flag is written first,
				// so the dialog appears only once.
				if(startUps>5 && !prefs.getBoolean("longTouchHelpShown", false)){
					prefs.edit().putBoolean("longTouchHelpShown", true).apply();
					activityInterface.createLongTouchHelpDialog();
				} 
			}
			
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if("pro".contains("free")){
					Media media = data.get(position);
					if(media.isImage()){
						Media m =adapter.getItem(position);
						activityInterface.setFragmentViewPhotoVisible(m,requestType);	
					}
				}
				else{
					Media m = adapter.getItem(position);
					activityInterface.setFragmentViewPhotoVisible(m,requestType);
				}
				// Returning true consumes the long press, so the item-click listener does not also
				// toggle the selection.
				return true;
			}
			
		});
		footer = (TextView) rootView.findViewById(R.id.gridFooter);
		instaSaveApplication.getTypefaceManager().setTypeface(footer);
		return rootView;
	}

	private void setupCorrectAdapter(boolean update) {
		
		if(adapter==null || update){
			Resources res = getResources();
			String[] filterVals = res.getStringArray(R.array.pref_filter_entry_values);
			// Liking is on for every type except POPULAR and CUSTOM_USER; for example, FEED gives
			// true and POPULAR gives false.
			boolean userLike = (!requestType.equals(RequestType.POPULAR) && !requestType.equals(RequestType.CUSTOM_USER));
			String filterSetting = PreferenceManager.getDefaultSharedPreferences(instaSaveApplication).getString("pref_filter", filterVals[0]);
			// The stored filter is matched by its position in pref_filter_entry_values. Entry 0,
			// which is also the default, gives AllAdapter; entry 1 gives ImageAdapter; any other
			// value gives VideoAdapter.
			if(filterSetting.equals(filterVals[0]))
				adapter = new AllAdapter(instaSaveApplication, userLike);
			else if(filterSetting.equals(filterVals[1])){
				adapter = new ImageAdapter(instaSaveApplication, userLike);
			}
			else{
				adapter = new VideoAdapter(instaSaveApplication, userLike);
			}
		}
		gridView.setAdapter(adapter);
	}

	private void setupCorrectGridSize(){
		// The preference stores the column count as a string, with "3" as the default. parseInt
		// throws NumberFormatException on a non-numeric value.
		String numberOfColumns = PreferenceManager.getDefaultSharedPreferences(instaSaveApplication).getString("pref_grid_size", "3");
		gridView.setNumColumns(Integer.parseInt(numberOfColumns));
		gridView.invalidate();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_photos, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
			case R.id.action_save:
				save();
				return true;
			case R.id.action_refresh:
				refresh();
				return true;
			case R.id.action_select_all:
				adapter.selectAll();
				updateVisibleViews();
				return true;
			case R.id.action_select_none:
				adapter.deselectAll();
				updateVisibleViews();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void refresh() {
		// refresh=true reaches the helpers as false through !refresh. Every other call here passes
		// false, so the helpers receive true.
		doRequest(requestType, null, null,true,null);
	}
	
	public void requestMoreData(){
		// Skipped while a request is in flight or when the last response had no next page, so the
		// same page is not requested twice.
		if(!isRequestingData && paginationNext!=null){
			appendNextResponse = true;
			doRequest(RequestType.MORE, null, null,false,null);
		}
	}

	@Override
	protected void doOnStartRequest() {
		super.doOnStartRequest();
		doRequest(requestType,null,null,false,null);
	}
	
	@Override
	public void doSearchRequest(String query){
		super.doSearchRequest(query);
		doRequest(RequestType.SEARCH, null, null, false, query);
	}
	
	/**
	 * The requestType parameter shadows the field: callers pass MORE and SEARCH explicitly, or
	 * else the fragment's own type. Every caller here passes null for minId and maxId. MORE pages
	 * through the stored paginationNext URL.
	 */
	private void doRequest(RequestType requestType, String minId, String maxId,boolean refresh,String searchText) {
		// Set before updateFooter so the footer shows the fetching text.
		isRequestingData = true;
		updateFooter();
		if(requestType.equals(RequestType.SEARCH))
			requestId = restServiceHelper.searchMedia(accessToken, searchText, restServiceHelperCallback);
		else if(requestType.equals(RequestType.MORE))
			requestId = restServiceHelper.getMoreMedia(accessToken,!refresh, paginationNext, restServiceHelperCallback);
		else if(requestType.equals(RequestType.LIKED)){
			requestId = restServiceHelper.getLikedMedia(accessToken, !refresh, maxId, restServiceHelperCallback);
		}
		else if(requestType.equals(RequestType.OWN)){
			requestId = restServiceHelper.getOwnMedia(accessToken, !refresh, minId, maxId, restServiceHelperCallback);
		}
		else if(requestType.equals(RequestType.POPULAR)){
			requestId = restServiceHelper.getPopularMedia(accessToken, restServiceHelperCallback);
		}
		else if(requestType.equals(RequestType.FEED)){
			requestId = restServiceHelper.getFeed(accessToken,!refresh, minId, maxId, restServiceHelperCallback);
		}
		else if(requestType.equals(RequestType.CUSTOM_USER)){
			requestId = restServiceHelper.getUserRecentMedia(accessToken,!refresh, userId, minId, maxId, restServiceHelperCallback);
		}
	}


	@Override
	protected boolean isDataEmpty() {
		return adapter.getCount()==0;
	}

	@Override
	protected void responseSuccess(IGResponse<List<Media>> response) {
		// A first load, a refresh or a search replaces both lists, while a page fetched by
		// requestMoreData is appended.
		if(!appendNextResponse){
			data.clear();
			adapter.clearData();
		}
		data.addAll(response.getData());
		adapter.addData(response.getData());
		appendNextResponse = false;
		updateFooter();
		if(response.getPagination()!=null){
			paginationNext = response.getPagination().getNextUrl();
			// keep loading until the screen is filled
			if(adapter.getCount()<Math.max(gridView.getMaxItemsOnScreen(),5)){
				// Posted rather than called directly, so requestMoreData runs after this callback
				// returns and checks the request state as it is at that point.
				handler.post(new Runnable(){
					@Override
					public void run() {
						requestMoreData();
					}
	
				});
			}
		}
		else
			paginationNext=null;
	}

	
	@Override
	protected void responseFailure(RestServiceError error) {
		treatRequestExeptions(error,true);
		appendNextResponse = false;
		updateFooter();
	}
	
	/**
	 * Three states: the fetching text while a request runs, the nothing-to-show text when the
	 * adapter is empty, and otherwise hidden.
	 */
	private void updateFooter(){
		if(isRequestingData){
			footer.setText(instaSaveApplication.getString(R.string.fetching));
			footer.setVisibility(View.VISIBLE);
		}
		else{
			if(isDataEmpty()){
				footer.setText(instaSaveApplication.getString(R.string.nothing_to_show));
				footer.setVisibility(View.VISIBLE);
			}
			else{
				footer.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateView(int position){
		int first = gridView.getFirstVisiblePosition();
		int last = gridView.getLastVisiblePosition();
		if(position<=last && position>=first){
			// getChildAt indexes only the visible cells, so the adapter position is offset by the
			// first visible one. With first at 6, position 8 is child 2.
			View view = gridView.getChildAt(position-first);
			ImageView imageView = (ImageView) view.findViewById(R.id.grid_item_selected);
			if(imageView!=null){
				imageView.setVisibility(adapter.isSelected(position)?View.VISIBLE:View.INVISIBLE);
			}
		}
	}
	
	private void updateVisibleViews(){
		int first = gridView.getFirstVisiblePosition();
		int last = gridView.getLastVisiblePosition();
		for(int i=first;i<=last;i++){
			View view = gridView.getChildAt(i-first);
			ImageView imageView = (ImageView) view.findViewById(R.id.grid_item_selected);
			if(imageView!=null){
				imageView.setVisibility(adapter.isSelected(i)?View.VISIBLE:View.INVISIBLE);
			}
		}
	}
	
	
	private void save(){
		final List<Media> list = new LinkedList<Media>();
		for(int i=0;i<adapter.getCount();i++)
			if(adapter.isSelected(i))
				list.add(adapter.getItem(i));
		// isAdded guards getActivity, which the toast needs. A detached fragment with nothing
		// selected does nothing.
		if(list.isEmpty() && isAdded()){
			Toast.makeText(getActivity(), R.string.select_one_image, Toast.LENGTH_LONG).show();
		}
		else if(!list.isEmpty()){
			// The list is final so the listener can capture it. Saving starts only when the dialog
			// invokes this listener.
			activityInterface.createSaveDialog(list.size(), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					instaSaveApplication.getSaveServiceHelper().saveMediaList(list,requestType);
				}
			});
		}
		 
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// A new adapter starts empty, so it is refilled from data. The footer is checked again
		// because isDataEmpty counts the adapter.
		if(key.equals("pref_filter")){
			setupCorrectAdapter(true);
			adapter.addData(data);
			updateFooter();
		}
		else{
			if(key.equals("pref_grid_size"))
				setupCorrectGridSize();
		}
	}

	/**
	 * The arguments and saved state store these ordinals, so those bundles depend on the order of
	 * the constants.
	 */
	public enum RequestType{
		FEED,OWN,LIKED,POPULAR,MORE,CUSTOM_USER,SEARCH;
	}
}
