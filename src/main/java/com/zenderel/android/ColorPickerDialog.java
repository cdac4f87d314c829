/*
 * Builds a dialog with one horizontal LinearLayout of square swatch views: the colour given to the
 * constructor comes first, then the seven fixed COLORS. Each swatch's click listener passes its
 * own colour to the listener and dismisses the dialog, so the dialog reports at most one choice
 * each time it is shown.
 */
package com.zenderel.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * A row of colour swatches, the current colour first. Tapping one reports its colour to the
 * listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = {
		0xffff0000, 0xffff8000, 0xffffff00, 0xff25ff00, 0xff308030, 0xff00c0ff, 0xffffffff
	};

	private OnColorChangedListener mListener;
	private int mColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int color) {
		super(context);
		mListener = listener;
		mColor = color;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(getContext());
		// The current colour is not removed from COLORS, so it can appear twice.
		addSwatch(layout, mColor);
		for (int color : COLORS) {
			addSwatch(layout, color);
		}
		setContentView(layout);
	}

	private void addSwatch(LinearLayout layout, final int color) {
		// Each side is 36 density-independent pixels; for example, at density 1.5 it is 54 pixels.
		// The 2-pixel margins are not scaled by density.
		int size = (int) (36 * getContext().getResources().getDisplayMetrics().density);
		View swatch = new View(getContext());
		swatch.setBackgroundColor(color);
		swatch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// mListener is called without a null check, so the constructor needs a listener.
				mListener.colorChanged(color);
				dismiss();
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.setMargins(2, 2, 2, 2);
		layout.addView(swatch, params);
	}
}
