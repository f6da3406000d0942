/*
 * Adapter that lets SettingActivity receive the checked-state changes of a CompoundButton through
 * a listener object that holds a reference to it.
 */
package miveren.hlibs.android.activity;

import android.widget.CompoundButton;

/**
 * Forwards every change to SettingActivity.onDarkThemeChecked, whichever switch it is attached to;
 * SettingActivity attaches it to darkThemeSwitch.
 */
public final class SettingCheckListener implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Set once in the constructor; every callback goes to this activity.
	 */
	private final SettingActivity activity;

	public SettingCheckListener(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		this.activity.onDarkThemeChecked(compoundButton, isChecked);
	}

}
