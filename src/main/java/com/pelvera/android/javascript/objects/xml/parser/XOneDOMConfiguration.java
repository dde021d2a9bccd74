package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMStringList;

/**<div class="en">
 * Parameters a document uses when it is normalized, such as "comments" or "namespaces". This type
 * is not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/DOMConfiguration.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMConfiguration extends BaseFunction implements DOMConfiguration, Wrapper {

	private final DOMConfiguration configuration;

	public XOneDOMConfiguration(DOMConfiguration configuration) {
		this.configuration = configuration;
		XOneDOMNode.addJavascriptFunctions(this, XOneDOMConfiguration.class);
	}

	@Override
	public Object unwrap() {
		return configuration;
	}

	@Override
	@ScriptAllowed
	public void setParameter(String name, Object value) throws DOMException {
		configuration.setParameter(name, value);
	}

	@Override
	@ScriptAllowed
	public Object getParameter(String name) throws DOMException {
		return configuration.getParameter(name);
	}

	@Override
	@ScriptAllowed
	public boolean canSetParameter(String name, Object value) {
		return configuration.canSetParameter(name, value);
	}

	@Override
	public DOMStringList getParameterNames() {
		return configuration.getParameterNames();
	}

	/**
	 * Script gets the parameter names as a plain array of strings.
	 */
	@ScriptAllowed
	public Object[] getParameterNameList() {
		DOMStringList names = configuration.getParameterNames();
		Object[] arNames = new Object[names == null ? 0 : names.getLength()];
		for (int i = 0; i < arNames.length; i++)
			arNames[i] = names.item(i);
		return arNames;
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "DOMConfiguration";
	}
}
