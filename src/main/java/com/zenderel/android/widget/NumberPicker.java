package com.zenderel.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenderel.android.smarteralarmfull.R;

/**
 * A number with + and - buttons above and below it and a label under them. The buttons step it
 * within the range; a typed number within the range is taken too, one outside it is put back to
 * the number held. Each change reaches the listener.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private EditText mText;
	private TextView mLabel;
	private OnChangedListener mListener;
	private int mCurrent;
	private int mStart = 0;
	private int mEnd = Integer.MAX_VALUE;

	public NumberPicker(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		findViewById(R.id.increment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				step(1);
			}
		});
		findViewById(R.id.decrement).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				step(-1);
			}
		});
		mText = (EditText) findViewById(R.id.timepicker_input);
		mText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				try {
					int value = Integer.parseInt(s.toString());
					if (value >= mStart && value <= mEnd) {
						changeCurrent(value);
					} else if (value != mCurrent) {
						s.replace(0, s.length(), String.valueOf(mCurrent));
					}
				} catch (NumberFormatException e) {
				}
			}
		});
		mLabel = new TextView(context);
		mLabel.setGravity(Gravity.CENTER);
		addView(mLabel);
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Shows the number as it is, even outside the range; the listener is not called.
	 */
	public void setCurrent(int current) {
		mCurrent = current;
		mText.setText(String.valueOf(current));
	}

	/**
	 * Bounds, both included, for the buttons and for typed numbers.
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
	}

	public void setLabel(String label) {
		mLabel.setText(label);
	}

	private void step(int by) {
		changeCurrent(Math.max(mStart, Math.min(mEnd, mCurrent + by)));
		mText.setText(String.valueOf(mCurrent));
	}

	private void changeCurrent(int current) {
		int old = mCurrent;
		mCurrent = current;
		if (mListener != null && old != current) {
			mListener.onChanged(this, old, current);
		}
	}
}
