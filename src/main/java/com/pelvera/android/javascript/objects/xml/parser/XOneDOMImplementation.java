package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**<div class="en">
 * The DOM implementation behind a document; it builds new documents and document types. This
 * type is not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/DOMImplementation.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMImplementation extends BaseFunction implements DOMImplementation, Wrapper {

	private final DOMImplementation implementation;

	public XOneDOMImplementation(DOMImplementation implementation) {
		this.implementation = implementation;
		XOneDOMNode.addJavascriptFunctions(this, XOneDOMImplementation.class);
	}

	@Override
	public Object unwrap() {
		return implementation;
	}

	@Override
	@ScriptAllowed
	public boolean hasFeature(String feature, String version) {
		return implementation.hasFeature(feature, version);
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocumentType createDocumentType(String qualifiedName, String publicId, String systemId) throws DOMException {
		return new XOneDOMDocumentType(implementation.createDocumentType(qualifiedName, publicId, systemId));
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocument createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) throws DOMException {
		Document document = implementation.createDocument(namespaceURI, qualifiedName, (DocumentType) XOneDOMNode.toDOMNode(doctype));
		return new XOneDOMDocument(document);
	}

	@Override
	@ScriptAllowed
	public Object getFeature(String feature, String version) {
		return implementation.getFeature(feature, version);
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "DOMImplementation";
	}
}
