package miveren.hlibs.android.activity;

import android.widget.CompoundButton;

/**
 * Forwards every change to SettingActivity.onAutoThemeChecked, whichever switch it is attached to;
 * SettingActivity attaches it to autoThemeSwitch.
 */
public final class CheckedChangeForwarder implements CompoundButton.OnCheckedChangeListener {

	private final SettingActivity activity;

	public CheckedChangeForwarder(SettingActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		this.activity.onAutoThemeChecked(compoundButton, isChecked);
	}

}
