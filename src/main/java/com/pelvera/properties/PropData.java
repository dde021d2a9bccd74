package com.pelvera.properties;

/**
 * A property shown by a list, a grid or a layout: its field name and the title shown for it.
 */
public class PropData {
	private final String sPropName;
	private final String sPropTitle;

	public PropData(String sPropName, String sPropTitle) {
		this.sPropName = sPropName;
		this.sPropTitle = sPropTitle;
	}

	public String getPropName() {
		return sPropName;
	}

	public String getPropTitle() {
		return sPropTitle;
	}

	@Override
	public String toString() {
		return sPropName;
	}
}
