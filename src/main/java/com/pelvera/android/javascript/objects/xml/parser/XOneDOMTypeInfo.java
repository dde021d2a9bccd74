package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.TypeInfo;

/**<div class="en">
 * Schema type of an element or attribute. Without a schema or DTD the names are null. This type is
 * not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/TypeInfo.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMTypeInfo extends BaseFunction implements TypeInfo, Wrapper {

	private final TypeInfo typeInfo;

	public XOneDOMTypeInfo(TypeInfo typeInfo) {
		this.typeInfo = typeInfo;
		XOneDOMNode.addJavascriptFunctions(this, XOneDOMTypeInfo.class);
	}

	@Override
	public Object unwrap() {
		return typeInfo;
	}

	@Override
	@ScriptAllowed
	public String getTypeName() {
		return typeInfo == null ? null : typeInfo.getTypeName();
	}

	@Override
	@ScriptAllowed
	public String getTypeNamespace() {
		return typeInfo == null ? null : typeInfo.getTypeNamespace();
	}

	@Override
	@ScriptAllowed
	public boolean isDerivedFrom(String typeNamespaceArg, String typeNameArg, int derivationMethod) {
		return typeInfo != null && typeInfo.isDerivedFrom(typeNamespaceArg, typeNameArg, derivationMethod);
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "DOMTypeInfo: " + getTypeName();
	}
}
