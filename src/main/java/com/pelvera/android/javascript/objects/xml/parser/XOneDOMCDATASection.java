package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.CDATASection;

/**<div class="en">
 * CDATA section of an XML document: text kept without markup escaping. This type is not external
 * constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/CDATASection.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMCDATASection extends XOneDOMText implements CDATASection {

	public XOneDOMCDATASection(CDATASection cdataSection) {
		super(cdataSection);
	}
}
