/*
 * Holds a table name fixed at construction and a column-name array that stays null until
 * setColumnNames stores the given array itself, without copying it.
 */
package com.pelvera.replicator.data;

public class DatabaseTable {
	private final String sTableName;
	private String[] sColumnNames;
	
	public DatabaseTable(String tableName) {
		sTableName = tableName;
	}
	
	public String getTableName() {
		return sTableName;
	}
	
	public void setColumnNames(final String[] columnNames) {
		sColumnNames = columnNames;
	}
	
	public String[] getColumnNames() {
		return sColumnNames;
	}
}
