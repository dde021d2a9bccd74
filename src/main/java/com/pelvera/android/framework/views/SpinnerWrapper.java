package com.pelvera.android.framework.views;

import android.content.Context;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * The drop-down of a combo field, created with its popup mode (dialog or drop-down).
 */
public class SpinnerWrapper extends AppCompatSpinner {

	public SpinnerWrapper(Context context, int nMode) {
		super(context, nMode);
	}
}
