package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;

/**<div class="en">
 * Attribute of an XML element. This type is not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/Attr.html'>Java API documentation</a> in case of doubt.
</div><div class="es">
 * Atributo de un elemento XML. Este tipo no se puede construir desde el script.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMAttr extends XOneDOMNode implements Attr {

	private final Attr attr;

	public XOneDOMAttr(Attr attr) {
		super(attr);
		this.attr = attr;
	}

	@Override
	@ScriptAllowed
	public String getName() {
		return attr.getName();
	}

	@Override
	@ScriptAllowed
	public boolean getSpecified() {
		return attr.getSpecified();
	}

	@Override
	@ScriptAllowed
	public String getValue() {
		return attr.getValue();
	}

	@Override
	@ScriptAllowed
	public void setValue(String value) throws DOMException {
		attr.setValue(value);
	}

	@Override
	@ScriptAllowed
	public XOneDOMElement getOwnerElement() {
		return attr.getOwnerElement() == null ? null : new XOneDOMElement(attr.getOwnerElement());
	}

	@Override
	@ScriptAllowed
	public XOneDOMTypeInfo getSchemaTypeInfo() {
		return new XOneDOMTypeInfo(attr.getSchemaTypeInfo());
	}

	@Override
	@ScriptAllowed
	public boolean isId() {
		return attr.isId();
	}

	@Override
	@ScriptAllowed
	public String toString() {
		if (attr == null)
			return "DOMAttr (empty)";
		return attr.getName() + "=\"" + attr.getValue() + "\"";
	}
}
