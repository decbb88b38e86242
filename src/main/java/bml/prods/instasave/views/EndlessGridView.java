/*
 * Grid view that acts as its own scroll listener and asks its FragmentListPhotos for more data as
 * the user nears the end. It also tracks the column count to estimate after each layout how many
 * cells fit on screen. setFragment must be called before the adapter holds items, because onScroll
 * calls the fragment without a null check.
 */
package bml.prods.instasave.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

import bml.prods.instasave.fragments.FragmentListPhotos;

public class EndlessGridView extends GridView implements AbsListView.OnScrollListener {

    private FragmentListPhotos fragment;
    private int maxItemsOnScreen;
    private int numCols;

    public EndlessGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public EndlessGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    public EndlessGridView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        numCols = numColumns;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Treats cells as square, with side width divided by columns. For example, height 1000,
        // width 600 and 3 columns give 200-pixel cells and ceil(5.0) rows, so 15 items.
        maxItemsOnScreen = (int) Math.ceil((float) getHeight() / ((float) getWidth() / numCols)) * numCols;
    }

    public void setFragment(FragmentListPhotos fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItems, int totalItems) {
        if (getAdapter() != null) {
            int count = getAdapter().getCount();

            if (count != 0) {
                // Start loading more once within this many items of the end
                int threshold = 5;

                // With 30 items this fires once the first visible index plus the visible count
                // reaches 25, for example 12 plus 13. It fires on every scroll callback in that
                // range, so requestMoreData can run repeatedly.
                if (firstVisibleItem + visibleItems >= totalItems - threshold)
                    fragment.requestMoreData();
            }
        }
    }

    public int getMaxItemsOnScreen() {
        return maxItemsOnScreen;
    }
}
