/*
 * Adapts a selection listener to callbacks: the chosen position goes to selectedCallback and a
 * cleared selection runs nothingSelectedCallback, each skipped when null.
 */
package miveren.hlibs.android.list;

import android.view.View;
import android.widget.AdapterView;

import miveren.hlibs.java.A;

public class ItemSelected implements AdapterView.OnItemSelectedListener {
	A<Integer> selectedCallback;
	/**
	 * Stays null with the one-argument constructor, so onNothingSelected then does nothing.
	 */
	Runnable nothingSelectedCallback;

	public ItemSelected(A<Integer> selectedCallback) {
		this.selectedCallback = selectedCallback;
	}

	public ItemSelected(A<Integer> selectedCallback, Runnable nothingSelectedCallback) {
		this.selectedCallback = selectedCallback;
		this.nothingSelectedCallback = nothingSelectedCallback;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (selectedCallback != null) {
			selectedCallback.a(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (nothingSelectedCallback != null) {
			nothingSelectedCallback.run();
		}
	}
}
