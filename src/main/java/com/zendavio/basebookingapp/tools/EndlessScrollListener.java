package com.zendavio.basebookingapp.tools;

import android.widget.AbsListView;

/**
 * Asks for the next page once the list is scrolled close to its end. It waits for the item count
 * to grow before asking again, and starts over when the list gets shorter (a refresh).
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    /**
     * How many items may still be below the visible ones when the next page is requested.
     */
    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the list first growing from 0 is taken as page 1 arriving, not as a reason
     * to ask.
     */
    private boolean loading = true;

    /**
     * @param page the page to load, counted from 1
     * @param totalItemsCount the number of items already in the list
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An emptied list waits for its first page to arrive. A shortened list that is not empty
        // may ask for page 1 again right away.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        // Growth means the requested page arrived, so it is counted and a new request is allowed.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        // With 20 items, the first visible at 8 and 7 visible, 8 + 7 + 5 = 20 ≥ 20, so the next
        // page is asked for.
        if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            // loading blocks further calls until totalItemCount grows.
            onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
