package com.pelvera.replicator.batch;

import java.util.Hashtable;

/**
 * Texts of the batch and protocol messages. A text with no translation registered is returned as
 * it is, so messages always read in the language they were written in.
 */
public class LangModule {
	private final Hashtable<String, String> m_lstMessages;

	public LangModule() {
		m_lstMessages = new Hashtable<String, String>();
	}

	public void SetMessageText(String strMessage, String strText) {
		if (strMessage == null || strText == null)
			return;
		m_lstMessages.put(strMessage, strText);
	}

	public String GetMessageText(String strMessage) {
		if (strMessage == null)
			return "";
		String strText = m_lstMessages.get(strMessage);
		return strText == null ? strMessage : strText;
	}
}
