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
public class XOneDOMText extends XOneDOMNode implements Text {

	private final Text characterData;

	public XOneDOMText(Text characterData) {
		super(characterData);
		this.characterData = characterData;
	}

	@Override
	@ScriptAllowed
	public String getData() throws DOMException {
		return characterData.getData();
	}

	@Override
	@ScriptAllowed
	public void setData(String data) throws DOMException {
		characterData.setData(data);
	}

	@Override
	@ScriptAllowed
	public int getLength() {
		return characterData.getLength();
	}

	@Override
	@ScriptAllowed
	public String substringData(int offset, int count) throws DOMException {
		return characterData.substringData(offset, count);
	}

	@Override
	@ScriptAllowed
	public void appendData(String arg) throws DOMException {
		characterData.appendData(arg);
	}

	@Override
	@ScriptAllowed
	public void insertData(int offset, String arg) throws DOMException {
		characterData.insertData(offset, arg);
	}

	@Override
	@ScriptAllowed
	public void deleteData(int offset, int count) throws DOMException {
		characterData.deleteData(offset, count);
	}

	@Override
	@ScriptAllowed
	public void replaceData(int offset, int count, String arg) throws DOMException {
		characterData.replaceData(offset, count, arg);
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
