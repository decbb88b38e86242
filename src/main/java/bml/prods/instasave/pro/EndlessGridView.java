/*
 * A grid that listens to its own scrolling and asks its FragmentListPhotos for another page once
 * the last item comes into view. Two flags control this: _isLoading blocks repeat requests until
 * the fragment calls setLoading(false), and setHasMore(false) stops paging altogether. setFragment
 * must be called before the grid has any items to scroll.
 */
package bml.prods.instasave.pro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * Gerenciador de scroll do grid.
 */
public class EndlessGridView extends GridView implements AbsListView.OnScrollListener {
	private boolean _isLoading;
	private boolean _hasMore;
	
	private FragmentListPhotos _fragment;
	
	public EndlessGridView(Context context) {
		super(context);
		
		_isLoading = false;
		_hasMore = true;
		
		this.setOnScrollListener(this);
	}

	public EndlessGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		_isLoading = false;
		_hasMore = true;
		
		this.setOnScrollListener(this);
	}

	public EndlessGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		_isLoading = false;
		_hasMore = true;
		
		this.setOnScrollListener(this);
	}
	
	public void setFragment(FragmentListPhotos frag) {
		_fragment = frag;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// No adapter or an empty one means there is no end to reach yet, so nothing is requested.
		if(getAdapter() == null)
			return;

		if(getAdapter().getCount() == 0)
			return;
		
		int l = visibleItemCount + firstVisibleItem;
		// E.g. first visible item 12, 8 items visible, 20 in total: 12 + 8 = 20 reaches the end.
		// The flag is set before the request, so the many scroll events that follow do not repeat
		// it.
		if(l >= totalItemCount && !_isLoading && _hasMore) {
			_isLoading = true;
			_fragment.requestMoreData();
		}
	}

	public void setLoading(boolean value) {
		_isLoading = value;
	}
	
	public void setHasMore(boolean value) {
		_hasMore = value;
	}
}
