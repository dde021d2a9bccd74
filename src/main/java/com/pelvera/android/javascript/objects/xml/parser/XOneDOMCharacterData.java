package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;

/**<div class="en">
 * Character data of an XML document, the part comments and texts share. This type is not external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/CharacterData.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public abstract class XOneDOMCharacterData extends XOneDOMNode implements CharacterData {

	private final CharacterData characterData;

	public XOneDOMCharacterData(CharacterData characterData) {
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
}
