/*
 * Turns scrolling into alternating one-shot events: scrolling down runs onScrollDown once, then
 * only scrolling up can run onScrollUp, each more than 500 ms after the previous one.
 */
package miveren.hlibs.android.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class LazyScrollRecycleView {
	private boolean ready = true;
	/**
	 * Set at construction, so no event fires within the first 500 ms.
	 */
	long lastFireTime = System.currentTimeMillis();

	public void addScrollEvent(RecyclerView recyclerView, Runnable onScrollDown, Runnable onScrollUp) {
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Assumes a LinearLayoutManager; while the last visible position is 0, the
				// downward event is held back.
				int lastvisibleitem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
				if (dy > 0 && ready && lastvisibleitem != 0) {
					long now = System.currentTimeMillis();
					if (now - lastFireTime > 500) {
						lastFireTime = System.currentTimeMillis();
						onScrollDown.run();
						ready = false;
					}
				} else if (dy < 0 && !ready) {
					long now = System.currentTimeMillis();
					if (now - lastFireTime > 500) {
						lastFireTime = System.currentTimeMillis();
						onScrollUp.run();
						ready = true;
					}
				}
			}
		});
	}
}
