package com.pelvera.android.framework.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A node call written as text, "name" or "name(param1, param2)", split into the node name and
 * its parameters. Quoted parameters lose their quotes.
 */
public class NodeData {

	private final String sNodeName;
	private final Object[] parameters;

	public NodeData(String sNode) {
		if (TextUtils.isEmpty(sNode)) {
			sNodeName = "";
			parameters = null;
			return;
		}
		String sText = sNode.trim();
		int nOpen = sText.indexOf('(');
		if (nOpen < 0 || !sText.endsWith(")")) {
			sNodeName = sText;
			parameters = null;
			return;
		}
		sNodeName = sText.substring(0, nOpen).trim();
		String sParams = sText.substring(nOpen + 1, sText.length() - 1);
		List<Object> lstParams = new ArrayList<>();
		StringBuilder sbCurrent = new StringBuilder();
		char cQuote = 0;
		for (int i = 0; i < sParams.length(); i++) {
			char c = sParams.charAt(i);
			if (cQuote != 0) {
				if (c == cQuote)
					cQuote = 0;
				else
					sbCurrent.append(c);
			} else if (c == '"' || c == '\'') {
				cQuote = c;
			} else if (c == ',') {
				lstParams.add(sbCurrent.toString().trim());
				sbCurrent.setLength(0);
			} else {
				sbCurrent.append(c);
			}
		}
		if (sbCurrent.length() > 0 || !lstParams.isEmpty())
			lstParams.add(sbCurrent.toString().trim());
		parameters = lstParams.isEmpty() ? null : lstParams.toArray();
	}

	public String getNodeName() {
		return sNodeName;
	}

	public Object[] getParameters() {
		return parameters;
	}
}
