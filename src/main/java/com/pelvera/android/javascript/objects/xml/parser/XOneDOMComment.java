package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.Comment;

/**<div class="en">
 * Comment of an XML document. This type is not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/Comment.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMComment extends XOneDOMCharacterData implements Comment {

	public XOneDOMComment(Comment characterData) {
		super(characterData);
	}
}
