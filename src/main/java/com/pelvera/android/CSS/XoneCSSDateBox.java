package com.pelvera.android.CSS;

/**
 * Style of a date field in a list row. The attributes are those of a text box; they are read
 * with loadCssTextBox once the owning object is known.
 */
public class XoneCSSDateBox extends XoneCSSTextBox {

	public XoneCSSDateBox(String sPropName, String sFrameName, String sType, int mask) {
		super(sPropName, sFrameName, sType, mask);
	}
}
