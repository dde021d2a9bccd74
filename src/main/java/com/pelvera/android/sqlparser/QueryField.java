package com.pelvera.android.sqlparser;

/**
 * One item of a SELECT list. For "T.NAME AS N" the expression is "T.NAME", the name is "NAME"
 * and the alias is "N". An expression that is not a plain column keeps its whole text as name.
 */
public class QueryField {
	private final String m_strExpression;
	private final String m_strName;
	private final String m_strAlias;

	public QueryField(String strExpression, String strAlias) {
		m_strExpression = strExpression;
		m_strAlias = strAlias;
		m_strName = SqlParser.stripQualifier(strExpression);
	}

	public String getName() {
		return m_strName;
	}

	public String getAlias() {
		return m_strAlias;
	}

	public String getExpression() {
		return m_strExpression;
	}

	@Override
	public String toString() {
		if (m_strAlias == null || m_strAlias.length() == 0) {
			return m_strExpression;
		}
		return m_strExpression + " AS " + m_strAlias;
	}
}
