package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMException;
import org.w3c.dom.ProcessingInstruction;

/**<div class="en">
 * Processing instruction of an XML document, such as &lt;?target data?&gt;. This type is not
 * external constructable.
 * See <a href='https://docs.oracle.com/javase/7/docs/api/org/w3c/dom/ProcessingInstruction.html'>Java API documentation</a> in case of doubt.
</div>
 */
@ScriptAllowed
@SuppressWarnings("serial")
public class XOneDOMProcessingInstruction extends XOneDOMNode implements ProcessingInstruction {

	private final ProcessingInstruction processingInstruction;

	public XOneDOMProcessingInstruction(ProcessingInstruction processingInstruction) {
		super(processingInstruction);
		this.processingInstruction = processingInstruction;
	}

	@Override
	@ScriptAllowed
	public String getTarget() {
		return processingInstruction.getTarget();
	}

	@Override
	@ScriptAllowed
	public String getData() {
		return processingInstruction.getData();
	}

	@Override
	@ScriptAllowed
	public void setData(String data) throws DOMException {
		processingInstruction.setData(data);
	}
}
