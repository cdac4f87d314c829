/*
 * Stores an integer preference that is edited in a number-picker dialog. When the dialog view is
 * built, the picker starts at the persisted value, or at the default if nothing is stored. Each
 * picker change is copied into a working field, and that value is persisted only when the positive
 * button is clicked and the change listener accepts it. setRange and setLabel affect only dialogs
 * opened after they are called.
 */
package android.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.zenderel.android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference implements NumberPicker.OnChangedListener {

	private int mStart;
	private int mEnd;
	private String mLabel;
	private int mNumber;
	private int mDefaultNumber;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		setPersistent(true);

		// Both bounds at -1 mean no range was set, so the picker keeps its own range.
		mStart = -1;
		mEnd = -1;
		mLabel = "seconds";
	}

	@Override
	protected View onCreateDialogView() {
		NumberPicker np = new NumberPicker(getContext());
		np.setOnChangeListener(this);
		// The working value is reloaded from storage each time the dialog opens, so a cancelled
		// edit does not carry over to the next one.
		mNumber = getNumber();
		np.setCurrent(mNumber);
		if (mStart != -1 && mEnd != -1) {
			np.setRange(mStart, mEnd);
		}
		np.setLabel(mLabel);

		return np;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);

		// BUTTON1 is the positive button; a cancel or negative click leaves the stored value
		// untouched.
		if (which == DialogInterface.BUTTON1 && callChangeListener(mNumber)) { //Positive Button was clicked and the listener accepts the number
			persistInt(mNumber);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Called from Preference's constructor with the layout's android:defaultValue.
		mDefaultNumber = a.getInt(index, 0);
		return mDefaultNumber;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);

		if (defaultValue instanceof Integer) {
			mDefaultNumber = (Integer)defaultValue;
		}
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	/**
	 * Falls back to the default from the layout (0 when none was given) while nothing has been
	 * persisted yet.
	 */
	private int getNumber() {
		return getPersistedInt(mDefaultNumber);
	}

	@Override
	public void onChanged(NumberPicker picker, int oldVal, int newVal) {
		mNumber = newVal;
	}

}
