/*
 * Extends ArrayAdapter so that it inflates each row and fills its text view with the item, then
 * lets viewUpdater adjust or replace that row.
 */
package miveren.hlibs.android.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import miveren.hlibs.java.F4;

import java.util.List;

public class LazyListViewAdapter<T> extends ArrayAdapter<T> {

	private final F4<View, T, Integer, View, ViewGroup> viewUpdater;

	public LazyListViewAdapter(Context context, int resource,
			int textViewResourceId, List<T> objects, F4<View, T, Integer, View, ViewGroup> viewUpdater) {
		super(context, resource, textViewResourceId, objects);

		this.viewUpdater = viewUpdater;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
        // viewUpdater is called unconditionally, and its return value is the row shown.
        return viewUpdater.f(getItem(position), position, view, parent);
	}

}
