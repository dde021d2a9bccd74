package com.pelvera.properties;

/**
 * An attribute searched among the properties of a collection, e.g. "datefrom" to find the
 * property that holds the start date of a calendar item.
 * <p>
 * bIsFlag: the attribute marks the property with a true/false value (datefrom="true"), so the
 * property whose attribute is true is the one wanted. bEvaluate: the attribute value is a formula
 * that has to be evaluated on the object instead of being read as text.
 */
public class AttributeData {
	private final String sAttributeName;
	private final boolean bIsFlag;
	private final boolean bEvaluate;

	public AttributeData(String sAttributeName, boolean bIsFlag, boolean bEvaluate) {
		this.sAttributeName = sAttributeName;
		this.bIsFlag = bIsFlag;
		this.bEvaluate = bEvaluate;
	}

	public String getAttributeName() {
		return sAttributeName;
	}

	public boolean isFlag() {
		return bIsFlag;
	}

	public boolean isEvaluate() {
		return bEvaluate;
	}
}
