// Stand-in for the hlidskialf PriorityPreference: a dialog with radio buttons for priorities 1 to
// 3; the choice is handed to the change listener as an Integer and persisted as an int on OK.
package com.hlidskialf.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class PriorityPreference extends DialogPreference {

	private static final int MIN_PRIORITY = 1;
	private static final int MAX_PRIORITY = 3;

	private RadioGroup mRadioGroup;

	public PriorityPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		mRadioGroup = new RadioGroup(getContext());
		for (int priority = MIN_PRIORITY; priority <= MAX_PRIORITY; priority++) {
			RadioButton button = new RadioButton(getContext());
			// the button's id is its priority
			button.setId(priority);
			button.setText(Integer.toString(priority));
			mRadioGroup.addView(button);
		}
		mRadioGroup.check(getPersistedInt(MIN_PRIORITY));
		return mRadioGroup;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		Integer priority = mRadioGroup.getCheckedRadioButtonId();
		if (positiveResult && callChangeListener(priority)) {
			persistInt(priority);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, MIN_PRIORITY);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (!restorePersistedValue) {
			persistInt((Integer) defaultValue);
		}
	}
}
