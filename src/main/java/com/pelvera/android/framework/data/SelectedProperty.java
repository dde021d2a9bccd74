package com.pelvera.android.framework.data;

import com.pelvera.interfaces.IXoneObject;

/**
 * The object and property the user is working on (a field, or a cell of a list).
 */
public class SelectedProperty {

	private final IXoneObject dataObject;
	private final String sPropertyName;

	public SelectedProperty(IXoneObject dataObject, String sPropertyName) {
		this.dataObject = dataObject;
		this.sPropertyName = sPropertyName;
	}

	public IXoneObject getDataObject() {
		return dataObject;
	}

	public String getPropertyName() {
		return sPropertyName;
	}
}
