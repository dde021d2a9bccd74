package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DocumentType;

/**<div class="en">
 * The DOCTYPE of an XML document. This type is not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/DocumentType.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMDocumentType extends XOneDOMNode implements DocumentType {

	private final DocumentType documentType;

	/**
	 * A document without DOCTYPE gives a wrapper of null, as XOneDOMDocument.getDoctype builds it.
	 */
	public XOneDOMDocumentType(DocumentType documentType) {
		super(documentType);
		this.documentType = documentType;
	}

	@Override
	@ScriptAllowed
	public String getName() {
		return documentType.getName();
	}

	@Override
	@ScriptAllowed
	public XOneDOMNamedNodeMap getEntities() {
		return new XOneDOMNamedNodeMap(documentType.getEntities());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNamedNodeMap getNotations() {
		return new XOneDOMNamedNodeMap(documentType.getNotations());
	}

	@Override
	@ScriptAllowed
	public String getPublicId() {
		return documentType.getPublicId();
	}

	@Override
	@ScriptAllowed
	public String getSystemId() {
		return documentType.getSystemId();
	}

	@Override
	@ScriptAllowed
	public String getInternalSubset() {
		return documentType.getInternalSubset();
	}

	@Override
	@ScriptAllowed
	public String toString() {
		if (documentType == null)
			return "DOMDocumentType (none)";
		return "DOMDocumentType: " + documentType.getName();
	}
}
