package com.pelvera.db.commons;

import java.util.ArrayList;

/**
 * Statements of one connection that are still running, so a cancel request reaches all of them.
 */
public class XoneStatementHolder {
	private final ArrayList<Statement> lstStatements = new ArrayList<Statement>();

	public synchronized void add(Statement statement) {
		if (statement != null && !lstStatements.contains(statement)) {
			lstStatements.add(statement);
		}
	}

	public synchronized void remove(Statement statement) {
		lstStatements.remove(statement);
	}

	/**
	 * Asks every held statement to cancel, then forgets them. Returns how many were asked.
	 */
	public int cancelAll(int nProcessType) {
		ArrayList<Statement> lstCopy;
		synchronized (this) {
			lstCopy = new ArrayList<Statement>(lstStatements);
			lstStatements.clear();
		}
		for (Statement statement : lstCopy) {
			try {
				statement.cancelProcess(nProcessType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lstCopy.size();
	}
}
