package com.nk.hdmusic.view;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore once the last visible item comes within visibleThreshold items of the end of
 * the list, and then waits until the item count grows before it can fire again.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener{

    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    RecyclerView.LayoutManager mLayoutManager;
    private int visibleThreshold = 3;
    // The current offset index of data you have loaded
    private int currentPage = 0;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager){
        this.mLayoutManager = layoutManager;
        // The threshold is counted in items, so it is scaled by the columns: 3 rows times 2 spans
        // gives a threshold of 6.
        visibleThreshold *= layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager){
        this.mLayoutManager = layoutManager;
        visibleThreshold *= layoutManager.getSpanCount();
    }

    /**
     * Returns the largest position across the spans; an empty array yields 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions){
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++){
            if (i == 0)
                maxSize = lastVisibleItemPositions[i];
            else if (lastVisibleItemPositions[i] > maxSize)
                maxSize = lastVisibleItemPositions[i];
        }

        return maxSize;
    }

    // This happens many times a second during a scroll,
    // so be wary of the code you place here.
    @Override
    public void onScrolled(RecyclerView view, int dx, int dy){
        int totalItemCount = mLayoutManager.getItemCount();

        int lastVisibleItemPosition = 0;
        // The staggered check must come first, and GridLayoutManager before LinearLayoutManager,
        // because a GridLayoutManager is also a LinearLayoutManager.
        if (mLayoutManager instanceof StaggeredGridLayoutManager){
            StaggeredGridLayoutManager mStaggeredGridLayoutManager = (StaggeredGridLayoutManager) mLayoutManager;
            int[] lastVisibleItemPositions = mStaggeredGridLayoutManager.findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        }else if (mLayoutManager instanceof GridLayoutManager){
            GridLayoutManager mGridLayoutManager = (GridLayoutManager) mLayoutManager;
            lastVisibleItemPosition = mGridLayoutManager.findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager){
            LinearLayoutManager mLinearLayoutManager = (LinearLayoutManager) mLayoutManager;
            lastVisibleItemPosition = mLinearLayoutManager.findLastVisibleItemPosition();
        }

        // If the total item count has dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex;
            previousTotalItemCount = totalItemCount;
            // An empty list re-arms loading so that the first data to arrive is taken as the end
            // of a load.
            if (totalItemCount == 0) { this.loading = true; }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            // Set after the call, so repeated scroll events do not request the same page again
            // before the count changes.
            loading = true;
        }
    }

    // Call this method whenever performing new searches
    public void resetState() {
        this.currentPage = this.startingPageIndex;
        this.previousTotalItemCount = 0;
        this.loading = true;
    }

    // Defines the process for actually loading more data based on page
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);

}
