package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.Text;
import org.w3c.dom.DOMException;

/**<div class="en">
 * Text content of an XML element or attribute. This type is not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/Text.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMText extends XOneDOMCharacterData implements Text {

	private final Text characterData;

	public XOneDOMText(Text characterData) {
		super(characterData);
		this.characterData = characterData;
	}

	@Override
	@ScriptAllowed
	public XOneDOMText splitText(int offset) throws DOMException {
		// The text after offset moves to a new node of the same kind, placed right after this one.
		return (XOneDOMText) wrap(characterData.splitText(offset));
	}

	@Override
	@ScriptAllowed
	public boolean isElementContentWhitespace() {
		return characterData.isElementContentWhitespace();
	}

	@Override
	@ScriptAllowed
	public String getWholeText() {
		return characterData.getWholeText();
	}

	@Override
	@ScriptAllowed
	public XOneDOMText replaceWholeText(String content) throws DOMException {
		// Null when content is empty and the text nodes are removed.
		return (XOneDOMText) wrap(characterData.replaceWholeText(content));
	}
}
