package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * ClearableEditText for Android 5.0 and 5.1: the floating hint of the TextInputLayout is not
 * reported to the keyboard, which fails on those versions.
 */
public class HackedLollipopClearableEditText extends ClearableEditText {

	public HackedLollipopClearableEditText(Context context) {
		super(context);
	}

	public HackedLollipopClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		final InputConnection connection = super.onCreateInputConnection(outAttrs);
		outAttrs.hintText = null;
		return connection;
	}
}
