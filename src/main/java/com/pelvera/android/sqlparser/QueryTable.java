package com.pelvera.android.sqlparser;

/**
 * The first table of a FROM clause (or the target table of INSERT, UPDATE and DELETE), with its
 * alias when one is given.
 */
public class QueryTable {
	private final String m_strTableName;
	private final String m_strAlias;

	public QueryTable(String strTableName, String strAlias) {
		m_strTableName = strTableName;
		m_strAlias = strAlias;
	}

	public String getTableName() {
		return m_strTableName;
	}

	public String getAlias() {
		return m_strAlias;
	}
}
