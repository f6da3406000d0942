/*
 * Shows a list in a RecyclerView and removes rows through the swipe handler registered with
 * ItemTouch, optionally after a 3000 ms undo window. With undo off, pendingRemoval removes the row
 * at once; with it on, it marks the item, redraws the row and posts a delayed task that removes
 * the item unless cancelRemove drops the task first. pendingItems and pendingRemovals are keyed by
 * the item itself, so lookups rely on the item's equals and hashCode, and duplicate items share
 * one entry. setSwipeable must be called to attach the adapter and the swipe handling.
 */
package miveren.hlibs.android.list;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miveren.hlibs.android.touch.ItemTouch;
import miveren.hlibs.java.A;
import miveren.hlibs.java.A1;
import miveren.hlibs.java.A2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwipeableAdaptor<T> extends RecyclerView.Adapter<SwipeableAdaptor.ViewHolder> {
    /**
     * Items waiting in the undo window; checked by isPendingRemoval and by the swipe-flag handler.
     */
    List<T> pendingItems = new ArrayList<>();
    /**
     * Created with the constructing thread's Looper, so the delayed removals run on that thread.
     */
    private Handler handler = new Handler();
    HashMap<T, Runnable> pendingRemovals = new HashMap<>();
    private Context context;

    public List<T> data;
    private int layoutId;
    private A1<ViewHolder, T> viewBinder;
    private A<T> removedCallback;
    private A2<ViewHolder, List<T>, Integer> holderBinder;
    private A<T> removeCallback;
    boolean undoOn;

    /**
     * Unmarks the item and drops its posted removal task, so a later swipe starts a new 3 seconds.
     */
    public void cancelRemove(Integer position) {
        pendingItems.remove(data.get(position));
        handler.removeCallbacks(pendingRemovals.remove(data.get(position)));
    }

    public void cancelRemove(T item) {
        pendingItems.remove(item);
        handler.removeCallbacks(pendingRemovals.remove(item));
    }

    public SwipeableAdaptor(Context context,
            List<T> data,
            int layoutId,
            A1<ViewHolder, T> viewBinder,
            A<T> removedCallback) {
        this.context = context;
        this.data = data;
        this.layoutId = layoutId;
        this.viewBinder = viewBinder;
        this.removedCallback = removedCallback;
    }

    public SwipeableAdaptor(Context context,
            int layoutId,
            A1<ViewHolder, T> viewBinder,
            A<T> removedCallback) {

        this(context, new ArrayList<T>(), layoutId, viewBinder, removedCallback);
    }

    public SwipeableAdaptor(Context context,
            List<T> data,
            int layoutId,
            A2<ViewHolder, List<T>, Integer> holderBinder,
            A<T> removeCallback) {
        this.context = context;
        this.data = data;
        this.layoutId = layoutId;
        this.holderBinder = holderBinder;
        this.removeCallback = removeCallback;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public boolean isPendingRemoval(int position) {
        T item = data.get(position);
        return pendingItems.contains(item);
    }

    public boolean isUndoOn() {
        return undoOn;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (data.size() < position) {
            return;
        }

        // holderBinder receives the whole list and the position, while viewBinder receives only
        // the item.
        if (holderBinder != null) {
            holderBinder.a(holder, data, position);
        }
        if (viewBinder != null) {
            viewBinder.a(holder, data.get(position));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(v);
    }

    public void pendingRemoval(final int position, ViewHolder holder, Integer direction) {

        // With undo off nothing is marked; the row goes at once.
        if (!undoOn) {
            remove(position);
            return;
        }

        final T item = data.get(position);

        // A second swipe on an already marked item does nothing, so at most one delayed task
        // exists per item.
        if (!pendingItems.contains(item)) {
            pendingItems.add(item);
            notifyItemChanged(position);
            // this will redraw row in "undo" state
            Runnable pendingRemovalRunnable = () -> {
                // Looks the item up again when the task runs, since earlier removals may have
                // shifted its position.
                remove(data.indexOf(item));
            };
            // 3000 ms is the undo window; calling cancelRemove before then stops the removal.
            handler.postDelayed(pendingRemovalRunnable, 3000);
            pendingRemovals.put(item, pendingRemovalRunnable);
        }
    }

    public void remove(int position) {
        final T item = data.get(position);
        // With undo off any item is removed; with it on only an item marked pending is, and
        // removing it also unmarks it.
        boolean remove = !undoOn;
        if (pendingItems.contains(item)) {
            pendingItems.remove(item);
            remove = true;
        }
        if (remove && data.contains(item)) {
            if (removeCallback != null) {
                removeCallback.a(item);
            }

            if (removedCallback != null) {
                // Reads the item before the list removal below, so the callback receives the item
                // being removed.
                removedCallback.a(data.get(position));
            }
            if (data.size() > position) {
                data.remove(position);
            }
            // Notifying by position lets RecyclerView animate just this row out.
            notifyItemRemoved(position);
        }
    }

    public void setSwipeable(RecyclerView recyclerView) {
        // The adapter is attached here, so callers need not call setAdapter separately.
        recyclerView.setAdapter(this);
        ItemTouch.registerTouch(recyclerView, context,
                (rv, viewHolder) -> {

                    int swipeFlags = 0;
                    int pos = viewHolder.getAdapterPosition();
                    // rows waiting for undo cannot be swiped again
                    if (isUndoOn() && isPendingRemoval(pos)) {
                        swipeFlags = 0;
                    }
                    else {
                        swipeFlags = 1;
                    }
                    return swipeFlags;
                },
                (holder, direction) -> pendingRemoval(holder.getAdapterPosition(), (ViewHolder) holder, direction));
    }

    public void setUndoOn(boolean undoOn) {
        // Changing this while items are pending leaves their delayed tasks posted.
        this.undoOn = undoOn;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
