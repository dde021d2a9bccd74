package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.google.android.material.textfield.TextInputEditText;

/**
 * TextInputEditText for Android 5.0 and 5.1, whose input method code fails when the text box
 * reports the floating hint of its TextInputLayout: the box reports only its own hint to the
 * keyboard.
 */
public class HackedLollipopTextInputEditText extends TextInputEditText {

	public HackedLollipopTextInputEditText(Context context) {
		super(context);
	}

	public HackedLollipopTextInputEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		final InputConnection connection = super.onCreateInputConnection(outAttrs);
		outAttrs.hintText = null;
		return connection;
	}
}
