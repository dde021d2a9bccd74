package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.EntityReference;

/**<div class="en">
 * Reference to an entity in an XML document. This type is not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/EntityReference.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMEntityReference extends XOneDOMNode implements EntityReference {

	public XOneDOMEntityReference(EntityReference entityReference) {
		super(entityReference);
	}
}
