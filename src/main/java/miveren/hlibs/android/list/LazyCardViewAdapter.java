/*
 * Binds a list of items to RecyclerView rows that all inflate the same layout, leaving the filling
 * of each row to a caller-supplied binder. Each constructor sets exactly one of three binders, and
 * onBindViewHolder calls whichever are non-null, in the order position, holder, then view binder.
 * The list is read live on every count and bind, so callers that change mDataset must notify the
 * adapter themselves.
 */
package miveren.hlibs.android.list;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miveren.hlibs.java.A1;
import miveren.hlibs.java.A2;

import java.util.ArrayList;
import java.util.List;

public class LazyCardViewAdapter<T>
		extends RecyclerView.Adapter<LazyCardViewAdapter.ViewHolder> {
	public List<T> mDataset;
	private final int layoutId;
	private A1<View, T> viewBinder;
	private A2<ViewHolder, Integer, T> holderBinder;
	private A1<ViewHolder, Integer> positionBinder;

	public LazyCardViewAdapter(int layoutId, A1<View, T> viewBinder) {
		// Starts empty; items are added later through the public mDataset.
		mDataset = new ArrayList<>();
		this.layoutId = layoutId;
		this.viewBinder = viewBinder;
	}

	public LazyCardViewAdapter(int layoutId,
			A2<ViewHolder, Integer, T> holderBinder) {
		mDataset = new ArrayList<>();
		this.layoutId = layoutId;
		this.holderBinder = holderBinder;
	}

	@Deprecated
	public LazyCardViewAdapter(List<T> mDataset, int layoutId,
			A1<ViewHolder, Integer>  positionBinder) {
		this.mDataset = mDataset;
		this.layoutId = layoutId;
		this.positionBinder = positionBinder;
	}

	public LazyCardViewAdapter(List<T> mDataset, int layoutId,
			A2<ViewHolder, Integer, T> holderBinder) {
		this.mDataset = mDataset;
		this.layoutId = layoutId;
		this.holderBinder = holderBinder;
	}

	@Override
	public int getItemCount() {
		return mDataset.size();
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		if (positionBinder != null) {
			positionBinder.a(holder, position);
		}
		if (holderBinder != null) {
			holderBinder.a(holder, position, mDataset.get(position));
		}
		if (viewBinder != null) {
			viewBinder.a(holder.itemView, mDataset.get(position));
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is ignored, so every row uses layoutId; attachToRoot is false because
		// RecyclerView attaches the row itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(layoutId,
				parent, false);
		return new ViewHolder(v);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public ViewHolder(View itemView) {
			super(itemView);
		}
	}
}
