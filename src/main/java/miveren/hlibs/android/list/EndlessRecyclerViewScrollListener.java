package miveren.hlibs.android.list;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import miveren.hlibs.java.A;
import miveren.hlibs.java.A1;

/**
 * Paging listener: after each scroll it calls onLoadMore for the next page once the last visible
 * position comes within visibleThreshold of the item count. It then waits for the count to grow
 * before asking again.
 */
public class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;
    // Sets the starting page index
    private int startingPageIndex = 0;

    private int scrollOffset = 0;

    RecyclerView.LayoutManager layoutManager;
    private A1<Integer, Integer> onLoadMore; //(currentPage, totalItemCount)

    private A<Boolean> scrollCallback;


    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager,
            A1<Integer, Integer> onLoadMore) {
        this.layoutManager = layoutManager;
        this.onLoadMore = onLoadMore;
        // The threshold is multiplied by the span count, e.g. 5 times 3 gives 15 items.
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager,
            A1<Integer, Integer> onLoadMore) {
        this.layoutManager = layoutManager;
        this.onLoadMore = onLoadMore;
    }

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager,
            A<Boolean> scrollCallback,
            A1<Integer, Integer> onLoadMore) {
        this.layoutManager = layoutManager;
        this.scrollCallback = scrollCallback;
        this.onLoadMore = onLoadMore;
    }

    public EndlessRecyclerViewScrollListener(StaggeredGridLayoutManager layoutManager,
            A1<Integer, Integer> onLoadMore) {
        this.layoutManager = layoutManager;
        this.onLoadMore = onLoadMore;
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    /**
     * Returns the largest entry. An empty array gives 0.
     */
    public int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {

        int lastVisibleItemPosition = 0;
        int totalItemCount = layoutManager.getItemCount();

        //                下拉
        if (scrollCallback != null) {
            scrollOffset += dy;
            // The gap between 450 and 500 means offsets from 451 to 499 fire neither callback, so
            // the state does not flip back and forth near one edge. Outside that band the callback
            // fires on every scroll event, not only when the offset crosses a limit.
            if (scrollOffset >= 500) {
                scrollCallback.a(true);
            }
            if (scrollOffset <= 450) {
                scrollCallback.a(false);
            }
        }

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions =
                    ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            // get maximum element within the list
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        }
        else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition =
                    ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        }


        // A smaller count means the data was replaced or cleared, so paging restarts at
        // startingPageIndex. On an empty list loading stays true until items arrive.
        if (totalItemCount < previousTotal) {
            currentPage = startingPageIndex;
            previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotal)) {
            // Any growth in the count ends the wait, even if fewer items arrived than a full page.
            loading = false;
            previousTotal = totalItemCount;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too

        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            // The page is incremented before the call, so the first request gets startingPageIndex
            // + 1, which is 1 by default. A load that adds no items leaves loading true and blocks
            // further requests.
            currentPage++;
            onLoadMore.a(currentPage, totalItemCount);
            loading = true;
        }
    }
}
