package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DocumentFragment;

/**<div class="en">
 * Lightweight container of nodes; appending it to a node moves its children there. This type is
 * not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/DocumentFragment.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMDocumentFragment extends XOneDOMNode implements DocumentFragment {

	public XOneDOMDocumentFragment(DocumentFragment documentFragment) {
		super(documentFragment);
	}
}
