package com.pelvera.db.impl.xmlrpc;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import xone.utils.NumberUtils;

/**
 * Rows of an XML-RPC reply. The reply is first walked down to its data, following the
 * connection's "data level list" (struct members, one per level) at the top level, or else
 * "data level" times into the first element of arrays and single-member structs. Then:
 * <ul>
 * <li>an array gives one row per element; a struct gives one row, or, with "data arrange", one
 * row per index of its member arrays (columns stored by column);</li>
 * <li>a struct row gives a column per member; an array row ("data rowarray") gives columns
 * "1", "2"... or, with "data column", the names in the first row;</li>
 * <li>"data rowlevel" walks each row down that many levels before reading it;</li>
 * <li>with "data onelevel" nested arrays and structs are returned as text, otherwise as nested
 * result sets.</li>
 * </ul>
 */
public class XMLRPCResultSet implements ResultSet {
	private final XMLRPCStatement statement;
	private final int nFlags;
	private final int nLevel;
	private final ArrayList<String> lstColumns = new ArrayList<String>();
	private final ArrayList<Map<String, Object>> lstRows = new ArrayList<Map<String, Object>>();
	private int nPosition = -1;
	private boolean bEndOfFile;

	public XMLRPCResultSet(XMLRPCStatement statement, Object rpcResult, int nFlags, int nLevel) {
		this.statement = statement;
		this.nFlags = nFlags;
		this.nLevel = nLevel;
		XMLRPCConnection connection = statement == null ? null : statement.getConnection();
		Object data = rpcResult;
		if (nLevel == 0 && connection != null) {
			String[] levelList = connection.getLevelList();
			if (levelList != null) {
				for (String sKey : levelList) {
					if (data instanceof Map) {
						data = ((Map<?, ?>) data).get(sKey.trim());
					}
				}
			} else {
				for (int i = 0; i < connection.getDataInLevel(); i++) {
					data = descend(data);
				}
			}
		}
		int nRowLevel = (nLevel == 0 && connection != null) ? connection.getDataRowInLevel() : -1;
		loadRows(data, nRowLevel);
		bEndOfFile = lstRows.isEmpty();
	}

	private static Object descend(Object data) {
		List<?> list = asList(data);
		if (list != null) {
			return list.isEmpty() ? null : list.get(0);
		}
		if (data instanceof Map && ((Map<?, ?>) data).size() == 1) {
			return ((Map<?, ?>) data).values().iterator().next();
		}
		return data;
	}

	private static List<?> asList(Object data) {
		if (data instanceof Object[]) {
			return java.util.Arrays.asList((Object[]) data);
		}
		if (data instanceof List) {
			return (List<?>) data;
		}
		return null;
	}

	private void loadRows(Object data, int nRowLevel) {
		if (data == null) {
			return;
		}
		List<?> rows = asList(data);
		if (rows == null) {
			if (data instanceof Map && (nFlags & XMLRPCConnection.FLAG_DATA_ARRANGE) != 0) {
				loadArrangedRows((Map<?, ?>) data);
				return;
			}
			ArrayList<Object> single = new ArrayList<Object>();
			single.add(data);
			rows = single;
		}
		List<?> header = null;
		boolean bFirst = true;
		for (Object row : rows) {
			for (int i = 0; i < nRowLevel; i++) {
				row = descend(row);
			}
			LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
			List<?> rowList = asList(row);
			if (row instanceof Map) {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) row).entrySet()) {
					values.put(String.valueOf(entry.getKey()), entry.getValue());
				}
			} else if (rowList != null) {
				if (bFirst && (nFlags & XMLRPCConnection.FLAG_DATA_COLUMN) != 0) {
					header = rowList;
					bFirst = false;
					continue;
				}
				for (int i = 0; i < rowList.size(); i++) {
					String sName = header != null && i < header.size() ? String.valueOf(header.get(i)) : String.valueOf(i + 1);
					values.put(sName, rowList.get(i));
				}
			} else {
				values.put("VALUE", row);
			}
			bFirst = false;
			addRow(values);
		}
	}

	private void loadArrangedRows(Map<?, ?> columns) {
		int nRows = 0;
		for (Object column : columns.values()) {
			List<?> list = asList(column);
			nRows = Math.max(nRows, list == null ? 1 : list.size());
		}
		for (int nRow = 0; nRow < nRows; nRow++) {
			LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> entry : columns.entrySet()) {
				List<?> list = asList(entry.getValue());
				Object value = list == null ? entry.getValue() : (nRow < list.size() ? list.get(nRow) : null);
				values.put(String.valueOf(entry.getKey()), value);
			}
			addRow(values);
		}
	}

	private void addRow(LinkedHashMap<String, Object> values) {
		for (String sName : values.keySet()) {
			if (!lstColumns.contains(sName)) {
				lstColumns.add(sName);
			}
		}
		lstRows.add(values);
	}

	private Map<String, Object> currentRow() throws SQLException {
		if (nPosition < 0 || nPosition >= lstRows.size()) {
			throw SQLException.createException("No current row");
		}
		return lstRows.get(nPosition);
	}

	private Object getRawValue(String sColumnName) throws SQLException {
		Map<String, Object> row = currentRow();
		if (row.containsKey(sColumnName)) {
			return row.get(sColumnName);
		}
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(sColumnName)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * 1-based like the other result sets; 0 also reads the first column.
	 */
	private String getColumnByIndex(int nColumnIndex) throws SQLException {
		int nIndex = nColumnIndex > 0 ? nColumnIndex - 1 : nColumnIndex;
		if (nIndex < 0 || nIndex >= lstColumns.size()) {
			throw SQLException.createException("Column index out of range: " + nColumnIndex);
		}
		return lstColumns.get(nIndex);
	}

	private Object present(Object value) {
		if (value instanceof Map || asList(value) != null) {
			if ((nFlags & XMLRPCConnection.FLAG_DATA_ONELEVEL) != 0) {
				return value instanceof Object[] ? java.util.Arrays.deepToString((Object[]) value) : value.toString();
			}
			return new XMLRPCResultSet(statement, value, nFlags, nLevel + 1);
		}
		return value;
	}

	@Override
	public boolean EOF() {
		return bEndOfFile;
	}

	@Override
	public boolean next() {
		nPosition++;
		bEndOfFile = nPosition >= lstRows.size();
		return !bEndOfFile;
	}

	@Override
	public boolean moveTo(int nRow) {
		nPosition = nRow;
		bEndOfFile = nRow < 0 || nRow >= lstRows.size();
		return !bEndOfFile;
	}

	@Override
	public void close() {
		lstRows.clear();
		nPosition = -1;
		bEndOfFile = true;
	}

	@Override
	public int getColumnCount() {
		return lstColumns.size();
	}

	@Override
	public String getColumnName(int nIndex) {
		return nIndex >= 0 && nIndex < lstColumns.size() ? lstColumns.get(nIndex) : null;
	}

	/**
	 * 0 for numeric columns (by the first row holding a value), 1 for the rest.
	 */
	@Override
	public int[] getColumnTypes() {
		int[] anTypes = new int[lstColumns.size()];
		for (int i = 0; i < anTypes.length; i++) {
			anTypes[i] = 1;
			for (Map<String, Object> row : lstRows) {
				Object value = row.get(lstColumns.get(i));
				if (value != null) {
					anTypes[i] = value instanceof Number ? 0 : 1;
					break;
				}
			}
		}
		return anTypes;
	}

	@Override
	public byte[] getBytes(String sColumnName) throws SQLException {
		Object value = getRawValue(sColumnName);
		if (value == null || value instanceof byte[]) {
			return (byte[]) value;
		}
		return value.toString().getBytes();
	}

	@Override
	public Date getDate(String sColumnName) throws SQLException {
		Object value = getRawValue(sColumnName);
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		String sValue = value.toString().trim();
		String[] asFormats = {"yyyyMMdd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
		for (String sFormat : asFormats) {
			try {
				return new SimpleDateFormat(sFormat, Locale.US).parse(sValue);
			} catch (ParseException e) {
				// next format
			}
		}
		throw SQLException.createException("Not a date: " + sValue);
	}

	@Override
	public int getInt(String sColumnName) throws SQLException {
		return NumberUtils.SafeToInt(getRawValue(sColumnName));
	}

	@Override
	public String getString(int nColumnIndex) throws SQLException {
		return getString(getColumnByIndex(nColumnIndex));
	}

	@Override
	public String getString(String sColumnName) throws SQLException {
		Object value = present(getRawValue(sColumnName));
		return value == null ? null : value.toString();
	}

	/**
	 * Type codes as in the other result sets: 0 whole number, 2 decimal, 1 and 3 text; nested
	 * arrays and structs come back as result sets.
	 */
	@Override
	public Object getValue(String sColumnName, int nColumnType) throws SQLException {
		Object value = present(getRawValue(sColumnName));
		if (value == null || value instanceof ResultSet || value instanceof byte[] || value instanceof Date) {
			return value;
		}
		switch (nColumnType) {
			case 0:
				return value instanceof Number ? (Object) ((Number) value).longValue() : (Object) NumberUtils.SafeToLong(value);
			case 2:
				return value instanceof Number ? (Object) ((Number) value).doubleValue() : (Object) NumberUtils.SafeToDouble(value);
			default:
				return value instanceof Boolean ? value : value.toString();
		}
	}

	@Override
	public Object getValue(int nColumnIndex, int nColumnType) throws SQLException {
		return getValue(getColumnByIndex(nColumnIndex), nColumnType);
	}
}
