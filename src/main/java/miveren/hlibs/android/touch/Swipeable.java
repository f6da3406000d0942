/*
 * RecyclerView adapter that removes rows on a left swipe, optionally with an undo window. With
 * undo off, a swipe removes the item at once; with undo on, the item is marked pending, rebound,
 * and removed 3 seconds later unless cancelRemove runs first. Pending state is kept per item, not
 * per position, so lookups rely on T's equals and hashCode.
 */
package miveren.hlibs.android.touch;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miveren.hlibs.java.Callback;
import miveren.hlibs.java.TriCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Turn a Recycle View to a Swipeable list under requirement.
 *
 * Data type T have to override equals(T)
 */
public class Swipeable<T> extends RecyclerView.Adapter<Swipeable.ViewHolder> {
    List<T> pendingItems;
    /**
     * Holds the caller's list itself, so outside edits change what the adapter shows and need a
     * notify call.
     */
    public List<T> data;
    boolean undoOn;

    private Context context;
    private int layoutId;
    private Callback<T> removeListener;
    private TriCallback<ViewHolder, List<T>, Integer> binder;

    /**
     * Bound to the constructing thread's looper, so the adapter must be built on a thread that has
     * one, normally the main thread.
     */
    private Handler handler = new Handler(); // hanlder for running delayed runnables
    /**
     * Maps each pending item to its delayed removal so cancelRemove can withdraw it.
     */
    HashMap<T, Runnable> pendingActions;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public Swipeable(Context context, List<T> data, int layoutId, TriCallback<ViewHolder, List<T>, Integer> binder, Callback<T> removeListener) {
        pendingItems = new ArrayList<>();
        pendingActions = new HashMap<>();

        this.context = context;
        this.data = data;
        this.layoutId = layoutId;
        this.binder = binder;
        this.removeListener = removeListener;
    }

    public void cancelRemove(Integer pos) {
        pendingItems.remove(data.get(pos));
        // Neither overload rebinds the row; the caller must notify the adapter to redraw it
        // without the pending look.
        handler.removeCallbacks(pendingActions.remove(data.get(pos)));
    }

    public void cancelRemove(T item) {
        pendingItems.remove(item);
        handler.removeCallbacks(pendingActions.remove(item));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public boolean isPendingRemoval(int position) {
        T item = data.get(position);
        // Lets the binder draw a pending row differently from a normal one.
        return pendingItems.contains(item);
    }

    public boolean isUndoOn() {
        return undoOn;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (binder != null) binder.invoke(holder, data, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(layoutId, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Item is about to be removed. Queue up removal of item.
     */
    public void pendingRemoval(final int pos, ViewHolder holder, Integer direction) {
        if (!undoOn) {
            remove(pos);
            return;
        }
        final T item = data.get(pos);
        // Swiping an already pending item again queues nothing new.
        if (!pendingItems.contains(item)) {
            pendingItems.add(item);
            // Notify about data set changed
            notifyItemChanged(pos);
            // Queue up permanent removal. Will be executed in 3 seconds if not canceled.
            // Cancel removal using cancelRemove().
            Runnable pendingRemovalRunnable = () -> remove(data.indexOf(item));
            // The runnable looks the item up again because earlier removals may shift it: pending
            // at 5, it is found at 4 after row 2 is removed.
            handler.postDelayed(pendingRemovalRunnable, 3000);
            pendingActions.put(item, pendingRemovalRunnable);
        }
    }

    public void remove(int idx) {
        T item = data.get(idx);
        // Removes when undo is off or the item is pending; with undo on, a row that is not pending
        // stays.
        boolean update = !undoOn;
        if (pendingItems.contains(item)) {
            pendingItems.remove(item);
            update = true;
        }
        if (update && data.contains(item)) {
            data.remove(idx);
            notifyItemRemoved(idx);
            if (removeListener != null) removeListener.invoke(item);
        }
    }

    /**
     * Set this list to be swipeable.
     * Warning: the touch swipe may not work with all items, for example, checkbox.
     *
     * @param rcv the RecycleView that need to be registered with.
     */
    public void setSwipeable(RecyclerView rcv) {
        rcv.setAdapter(this);
        // Pending rows return 0 so they cannot be swiped again; every other row returns 1, which
        // keeps the default left direction.
        ItemTouch.registerTouch(rcv,context,(rv,vh)->{
            int position = vh.getAdapterPosition();
            if (isUndoOn() && isPendingRemoval(position)) {
                return 0;
            }
            return 1;
        },(vh,i)->{
            pendingRemoval(vh.getAdapterPosition(), (ViewHolder) vh, i);
        });
    }

    public void setUndoOn(boolean undoOn) {
        this.undoOn = undoOn;
    }

}
