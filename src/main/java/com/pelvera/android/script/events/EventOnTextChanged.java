/*
 * Holds the details of one text edit for scripts: the new text, the text before it, the single
 * character typed, and both lengths. translateEvent fills these fields from the current text and
 * the edit position. When the position is at or past the end, it takes the old text from the
 * previous event.
 */
package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnTextChanged extends EventParamObject {

	@ScriptAllowed
	public String newText;

	@ScriptAllowed
	public String oldText;

	@ScriptAllowed
	public String keyPressed;

	@ScriptAllowed
	public int oldLength;

	@ScriptAllowed
	public int newLength;

	public EventOnTextChanged(final IXoneApp appData, final IXoneObject objItem, final String target) {
		super(appData, objItem, target);
	}

	public void translateEvent(final EventOnTextChanged oldEvent, final CharSequence s, final int start) {
		CharSequence charSequence = s;
		if (s == null)
			charSequence = "";

		newText = charSequence.toString();
		// A start at or past the end leaves no character to read there. For example, with "abc"
		// and start 3, keyPressed is empty and oldText falls back to the previous event's newText,
		// or to empty when there is none.
		if (start >= charSequence.length()) {
			keyPressed = "";
			if (oldEvent == null || TextUtils.isEmpty(oldEvent.newText))
				oldText = "";
			else
				oldText = oldEvent.newText;
		} else {
			// Otherwise the typed key is the one character at start, and the old text is
			// everything before it: "abcd" with start 2 gives keyPressed "c" and oldText "ab".
			keyPressed = charSequence.subSequence(start, start + 1).toString();
			oldText = charSequence.subSequence(0, start).toString();
		}

		if (oldText != null)
			this.oldLength = oldText.length();
		if (newText != null)
			this.newLength = newText.length();
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so this is true on an event whose translateEvent
	 * was never called.
	 */
	public boolean isSameText() {
		return TextUtils.equals(this.newText, this.oldText);
	}

	@ScriptAllowed
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Event onTextChanged.");
		sb.append("\nNew text: ");
		sb.append(newText);

		sb.append("\nOld text: ");
		sb.append(oldText);

		sb.append("\nKey pressed: ");
		sb.append(keyPressed);
		sb.append(super.toString());

		return sb.toString();
	}
}
