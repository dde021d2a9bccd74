package com.pelvera.db.commons;

import java.util.Date;

/**
 * Forward reading cursor over the rows of a query. It starts before the first row, so next() has
 * to be called before reading. Column type codes: 0 numeric, 1 text, 2 decimal, 3 text.
 */
public interface ResultSet {
	public boolean EOF();
	public boolean next() throws SQLException;
	public boolean moveTo(int nPosition) throws SQLException;
	public void close() throws SQLException;

	public int getColumnCount() throws SQLException;
	public String getColumnName(int nIndex) throws SQLException;
	public int[] getColumnTypes();

	public byte[] getBytes(String sColumnName) throws SQLException;
	public Date getDate(String sColumnName) throws SQLException;
	public int getInt(String sColumnName) throws SQLException;
	public String getString(int nColumnIndex) throws SQLException;
	public String getString(String sColumnName) throws SQLException;
	public Object getValue(String sColumnName, int nColumnType) throws SQLException;
	public Object getValue(int nColumnIndex, int nColumnType) throws SQLException;
}
