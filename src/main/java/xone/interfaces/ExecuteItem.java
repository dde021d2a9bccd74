package xone.interfaces;

import xone.scripting.vbscript.VbsFScript;

/**
 * Base of every parsed VBScript element that can be executed. Each element knows the module
 * (VbsFScript) it was parsed from.
 */
public abstract class ExecuteItem implements IExecuteItem {
	protected VbsFScript m_owner;

	public VbsFScript getOwner() {
		return m_owner;
	}

	public void setOwner(VbsFScript owner) {
		m_owner = owner;
	}
}
