/*
 * Carries a text length to scripts: translateEvent stores the number in the script-visible length
 * field. toString prints it ahead of the target and data object lines added by the base class.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnTextLengthChanged extends EventParamObject {

	@ScriptAllowed
	public int length;

	public EventOnTextLengthChanged(final IXoneApp appData, final IXoneObject objItem, final String target) {
		super(appData, objItem, target);
	}

	public void translateEvent(final int length) {
		this.length = length;
	}

	@ScriptAllowed
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Event onTextLengthChanged.");
		sb.append("\nLength: ");
		sb.append(length);
		sb.append(super.toString());

		return sb.toString();
	}
}
