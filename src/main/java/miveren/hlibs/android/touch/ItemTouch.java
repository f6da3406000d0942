/*
 * Swipe-only ItemTouchHelper callback for a RecyclerView: rows swipe in the given directions
 * unless a filter returns 0 for them, a delete icon is painted at the row's right edge while
 * swiping, and a finished swipe goes to a listener with the holder and direction. Dragging is off
 * through 0 drag directions and a refusing onMove.
 */
package miveren.hlibs.android.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import miveren.hlibs.R;
import miveren.hlibs.java.BiCallback;
import miveren.hlibs.java.BiFunction;

/**
 * This class help you register an RecycleView onto a ItemTouch service.
 * It supports swipe to remove with a filter to ignore some filters.
 */
public class ItemTouch extends ItemTouchHelper.SimpleCallback {
    /**
     * Loaded on the first draw and reused afterwards; iconReady records that the lookup has run.
     */
    Drawable deleteIcon;
    boolean iconReady;
    private final Context context;
    private BiFunction<Integer, RecyclerView, RecyclerView.ViewHolder> swipeFilter;
    private BiCallback<RecyclerView.ViewHolder, Integer> swipeListener;

    public ItemTouch(Context context, int normalDirs, BiFunction<Integer, RecyclerView, RecyclerView.ViewHolder> filter, BiCallback<RecyclerView.ViewHolder, Integer> listener) {
        super(0, normalDirs);
        this.context = context;
        this.swipeFilter = filter;
        this.swipeListener = listener;
    }

    private void loadDeleteIcon() {
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.hnlibs_ic_delete);
        iconReady = true;
    }

    public static void registerTouch(RecyclerView rcv, Context context, int normalDirs, BiFunction<Integer, RecyclerView, RecyclerView.ViewHolder> filter, BiCallback<RecyclerView.ViewHolder, Integer> listener) {
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouch(context, normalDirs, filter, listener));
        itemTouchHelper.attachToRecyclerView(rcv);
    }

    public static void registerTouch(RecyclerView rcv, Context context, BiFunction<Integer, RecyclerView, RecyclerView.ViewHolder> filter, BiCallback<RecyclerView.ViewHolder, Integer> listener) {
        // Defaults to left swipes only, matching the icon drawn at the right edge.
        registerTouch(rcv, context, ItemTouchHelper.LEFT, filter, listener);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (swipeFilter != null) {
            int result = swipeFilter.apply(recyclerView, viewHolder);
            // The filter's value matters only as zero or nonzero: a filter returning 1 still
            // yields the constructor's directions, not the value 1.
            if (result == 0) return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int position = viewHolder.getAdapterPosition();
        // Rows no longer in the adapter have no position and are skipped entirely, including the
        // translation super would apply.
        if (position == RecyclerView.NO_POSITION) return;

        if (!iconReady) loadDeleteIcon();

        int itemHeight = itemView.getBottom() - itemView.getTop();
        int intrinsicWidth = deleteIcon.getIntrinsicWidth();
        int intrinsicHeight = deleteIcon.getIntrinsicHeight();
        int margin = 10;
        int left = itemView.getRight() - margin - intrinsicWidth;
        int right = itemView.getRight() - margin;
        // Vertically centred with a 10 px right margin: a row spanning 100 to 200 with a 24x24
        // icon gives top 100 + (100 - 24) / 2 = 138, bottom 162, left right - 34 and right right -
        // 10.
        int top = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int bottom = top + intrinsicHeight;

        deleteIcon.setBounds(left, top, right, bottom);
        // The icon is painted before super translates the row, and whatever dX or the action state
        // is.
        deleteIcon.draw(c);
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDirs) {
        // The swiped row stays out of view after this; the listener must remove it or notify the
        // adapter so the row is redrawn.
        if (swipeListener != null)
            swipeListener.invoke(viewHolder, swipeDirs);

    }
}
