package com.pelvera.android.sqlparser;

import android.content.ContentValues;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits one SQL sentence into its parts, so connections can read the table, the field values
 * and the WHERE condition, change them and regenerate the SQL text.
 * <p>
 * Sentence types (returned by ParseSqlString and GetSqlType): 1 INSERT, 2 DELETE, 3 UPDATE,
 * 4 SELECT, -1 a sentence that could not be parsed.
 * <p>
 * Field values of INSERT and UPDATE are kept as their SQL literals, quotes included, so
 * GetFieldValue("NAME") of "INSERT INTO T (NAME) VALUES ('A')" is "'A'". The WHERE condition is
 * kept without the WHERE keyword.
 */
public class SqlParser {
	public static final int SQL_ERROR = -1;
	public static final int SQL_INSERT = 1;
	public static final int SQL_DELETE = 2;
	public static final int SQL_UPDATE = 3;
	public static final int SQL_SELECT = 4;

	/** Field value kinds returned by GetFieldType. */
	public static final int FIELD_TYPE_STRING = 0;
	public static final int FIELD_TYPE_BINARY = 1;
	public static final int FIELD_TYPE_NUMBER = 2;
	public static final int FIELD_TYPE_NULL = 3;
	public static final int FIELD_TYPE_EXPRESSION = 4;

	private static final int SERIAL_VERSION = 1;
	private static final char MASK = '\u0001';
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
	private static final Pattern INTEGER = Pattern.compile("[-+]?\\d{1,18}");
	private static final Pattern BLOB = Pattern.compile("[xX]'([0-9a-fA-F]*)'");
	private static final Pattern IDENTIFIER = Pattern.compile("(?:(?:\"[^\"]*\"|\\[[^\\]]*\\]|`[^`]*`|[\\w$#@]+)\\.)*(\"[^\"]*\"|\\[[^\\]]*\\]|`[^`]*`|[\\w$#@]+)");
	private static final String[] SELECT_CLAUSES = {"WHERE", "GROUP\\s+BY", "HAVING", "ORDER\\s+BY", "LIMIT"};

	private String m_strRowIdFieldName;
	private String m_strSentence;
	private int m_nSqlType;
	private QueryTable m_table;
	/** Text between the verb and INTO/FROM/the table, e.g. "OR REPLACE". */
	private String m_strModifier;
	private final Hashtable<String, String> m_fields = new Hashtable<String, String>();
	/** Everything after the column list of an INSERT that is not a VALUES list. */
	private String m_strInsertTail;
	private final Vector<QueryField> m_lstQueryFields = new Vector<QueryField>();
	private String m_strSelectList;
	private String m_strFromClause;
	private String m_strWhere;
	private String m_strGroupBy;
	private String m_strHaving;
	private String m_strOrderBy;
	private String m_strLimit;
	/** A top level UNION, INTERSECT or EXCEPT and all that follows. */
	private String m_strCompound;

	public SqlParser(String strRowIdFieldName) {
		SetRowIdFieldName(strRowIdFieldName);
		Clear();
	}

	public void Clear() {
		m_strSentence = null;
		m_nSqlType = SQL_ERROR;
		m_table = null;
		m_strModifier = "";
		m_fields.clear();
		m_strInsertTail = null;
		m_lstQueryFields.clear();
		m_strSelectList = null;
		m_strFromClause = null;
		m_strWhere = null;
		m_strGroupBy = null;
		m_strHaving = null;
		m_strOrderBy = null;
		m_strLimit = null;
		m_strCompound = null;
	}

	/**
	 * Parses the sentence and returns its type, or -1 when it cannot be parsed. The earlier
	 * contents are cleared first.
	 */
	public int ParseSqlString(String strSql) {
		Clear();
		m_strSentence = strSql;
		if (strSql == null) {
			return SQL_ERROR;
		}
		String s = strSql.trim();
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		if (s.length() == 0) {
			return SQL_ERROR;
		}
		try {
			int nEnd = 0;
			while (nEnd < s.length() && Character.isLetter(s.charAt(nEnd))) {
				nEnd++;
			}
			String strVerb = s.substring(0, nEnd).toUpperCase(Locale.US);
			String strRest = s.substring(nEnd);
			int nType;
			if (strVerb.equals("SELECT")) {
				nType = parseSelect(strRest);
			} else if (strVerb.equals("INSERT") || strVerb.equals("REPLACE")) {
				if (strVerb.equals("REPLACE")) {
					m_strModifier = "OR REPLACE";
				}
				nType = parseInsert(strRest);
			} else if (strVerb.equals("UPDATE")) {
				nType = parseUpdate(strRest);
			} else if (strVerb.equals("DELETE")) {
				nType = parseDelete(strRest);
			} else {
				nType = SQL_ERROR;
			}
			m_nSqlType = nType;
		} catch (RuntimeException e) {
			m_nSqlType = SQL_ERROR;
		}
		if (m_nSqlType == SQL_ERROR) {
			String strSentence = m_strSentence;
			Clear();
			m_strSentence = strSentence;
		}
		return m_nSqlType;
	}

	private int parseInsert(String s) {
		String strMasked = mask(s);
		Matcher m = Pattern.compile("(?i)\\bINTO\\b").matcher(strMasked);
		if (!m.find()) {
			return SQL_ERROR;
		}
		String strModifier = s.substring(0, m.start()).trim();
		if (strModifier.length() > 0) {
			m_strModifier = strModifier;
		}
		int nPos = readTable(s, m.end());
		if (nPos < 0) {
			return SQL_ERROR;
		}
		nPos = skipSpaces(s, nPos);
		ArrayList<String> lstColumns = null;
		if (nPos < s.length() && s.charAt(nPos) == '(') {
			int nClose = findClosingParen(s, nPos);
			if (nClose < 0) {
				return SQL_ERROR;
			}
			lstColumns = splitTopLevel(s.substring(nPos + 1, nClose));
			nPos = skipSpaces(s, nClose + 1);
		}
		String strTail = s.substring(nPos);
		Matcher mValues = Pattern.compile("(?i)^VALUES\\s*\\(").matcher(strTail);
		if (lstColumns != null && mValues.find()) {
			int nOpen = strTail.indexOf('(', 0);
			int nClose = findClosingParen(strTail, nOpen);
			if (nClose < 0 || strTail.substring(nClose + 1).trim().length() > 0) {
				return SQL_ERROR;
			}
			ArrayList<String> lstValues = splitTopLevel(strTail.substring(nOpen + 1, nClose));
			if (lstValues.size() != lstColumns.size()) {
				return SQL_ERROR;
			}
			for (int i = 0; i < lstColumns.size(); i++) {
				m_fields.put(unquoteIdentifier(lstColumns.get(i).trim()), lstValues.get(i).trim());
			}
		} else {
			if (strTail.trim().length() == 0) {
				return SQL_ERROR;
			}
			// INSERT ... SELECT and DEFAULT VALUES are kept as text
			StringBuilder sb = new StringBuilder();
			if (lstColumns != null) {
				sb.append('(');
				for (int i = 0; i < lstColumns.size(); i++) {
					if (i > 0) {
						sb.append(", ");
					}
					sb.append(lstColumns.get(i).trim());
				}
				sb.append(") ");
			}
			sb.append(strTail.trim());
			m_strInsertTail = sb.toString();
		}
		return SQL_INSERT;
	}

	private int parseUpdate(String s) {
		String strMasked = mask(s);
		Matcher m = Pattern.compile("(?i)\\bSET\\b").matcher(strMasked);
		if (!m.find()) {
			return SQL_ERROR;
		}
		String strHead = s.substring(0, m.start()).trim();
		Matcher mModifier = Pattern.compile("(?i)^OR\\s+\\w+\\s+").matcher(strHead);
		if (mModifier.find()) {
			m_strModifier = mModifier.group().trim();
			strHead = strHead.substring(mModifier.end());
		}
		if (readTable(strHead, 0) < 0) {
			return SQL_ERROR;
		}
		int nSetEnd = m.end();
		Matcher mWhere = Pattern.compile("(?i)\\bWHERE\\b").matcher(strMasked);
		String strAssignments;
		if (mWhere.find(nSetEnd)) {
			strAssignments = s.substring(nSetEnd, mWhere.start());
			setWhere(s.substring(mWhere.end()));
		} else {
			strAssignments = s.substring(nSetEnd);
		}
		for (String strAssignment : splitTopLevel(strAssignments)) {
			int nEquals = mask(strAssignment).indexOf('=');
			if (nEquals <= 0) {
				return SQL_ERROR;
			}
			m_fields.put(unquoteIdentifier(stripQualifier(strAssignment.substring(0, nEquals).trim())),
					strAssignment.substring(nEquals + 1).trim());
		}
		if (m_fields.size() == 0) {
			return SQL_ERROR;
		}
		return SQL_UPDATE;
	}

	private int parseDelete(String s) {
		String strMasked = mask(s);
		Matcher m = Pattern.compile("(?i)\\bFROM\\b").matcher(strMasked);
		if (!m.find()) {
			return SQL_ERROR;
		}
		Matcher mWhere = Pattern.compile("(?i)\\bWHERE\\b").matcher(strMasked);
		String strTable;
		if (mWhere.find(m.end())) {
			strTable = s.substring(m.end(), mWhere.start());
			setWhere(s.substring(mWhere.end()));
		} else {
			strTable = s.substring(m.end());
		}
		if (readTable(strTable, 0) < 0) {
			return SQL_ERROR;
		}
		return SQL_DELETE;
	}

	private int parseSelect(String s) {
		String strMasked = mask(s);
		Matcher mCompound = Pattern.compile("(?i)\\b(UNION|INTERSECT|EXCEPT)\\b").matcher(strMasked);
		if (mCompound.find()) {
			m_strCompound = s.substring(mCompound.start()).trim();
			s = s.substring(0, mCompound.start());
			strMasked = strMasked.substring(0, mCompound.start());
		}
		Matcher mFrom = Pattern.compile("(?i)\\bFROM\\b").matcher(strMasked);
		String strList;
		int nFromEnd = -1;
		if (mFrom.find()) {
			strList = s.substring(0, mFrom.start());
			nFromEnd = mFrom.end();
		} else {
			strList = s;
		}
		m_strSelectList = strList.trim();
		if (m_strSelectList.length() == 0) {
			return SQL_ERROR;
		}
		String strFields = m_strSelectList;
		Matcher mDistinct = Pattern.compile("(?i)^(DISTINCT|ALL)\\b").matcher(strFields);
		if (mDistinct.find()) {
			strFields = strFields.substring(mDistinct.end()).trim();
		}
		for (String strItem : splitTopLevel(strFields)) {
			m_lstQueryFields.add(parseQueryField(strItem.trim()));
		}
		if (nFromEnd < 0) {
			return SQL_SELECT;
		}

		// Each clause ends where the next one present begins
		int[] anStarts = new int[SELECT_CLAUSES.length];
		int[] anEnds = new int[SELECT_CLAUSES.length];
		int nSearch = nFromEnd;
		int nFromStop = s.length();
		for (int i = 0; i < SELECT_CLAUSES.length; i++) {
			Matcher m = Pattern.compile("(?i)\\b" + SELECT_CLAUSES[i] + "\\b").matcher(strMasked);
			if (m.find(nSearch)) {
				anStarts[i] = m.start();
				anEnds[i] = m.end();
				nSearch = m.end();
				nFromStop = Math.min(nFromStop, m.start());
			} else {
				anStarts[i] = -1;
			}
		}
		String[] astrClauses = new String[SELECT_CLAUSES.length];
		for (int i = 0; i < SELECT_CLAUSES.length; i++) {
			if (anStarts[i] < 0) {
				continue;
			}
			int nStop = s.length();
			for (int j = i + 1; j < SELECT_CLAUSES.length; j++) {
				if (anStarts[j] >= 0) {
					nStop = anStarts[j];
					break;
				}
			}
			astrClauses[i] = s.substring(anEnds[i], nStop).trim();
		}
		m_strFromClause = s.substring(nFromEnd, nFromStop).trim();
		if (m_strFromClause.length() == 0 || readTable(m_strFromClause, 0) < 0) {
			return SQL_ERROR;
		}
		if (astrClauses[0] != null) {
			setWhere(astrClauses[0]);
		}
		m_strGroupBy = astrClauses[1];
		m_strHaving = astrClauses[2];
		m_strOrderBy = astrClauses[3];
		m_strLimit = astrClauses[4];
		return SQL_SELECT;
	}

	private static QueryField parseQueryField(String strItem) {
		String strMasked = mask(strItem);
		Matcher mAs = Pattern.compile("(?i)\\bAS\\b").matcher(strMasked);
		int nLastAs = -1, nLastAsEnd = -1;
		while (mAs.find()) {
			nLastAs = mAs.start();
			nLastAsEnd = mAs.end();
		}
		if (nLastAs > 0) {
			return new QueryField(strItem.substring(0, nLastAs).trim(),
					unquoteIdentifier(strItem.substring(nLastAsEnd).trim()));
		}
		// "expression alias" without AS: the last word is an alias when what precedes is a
		// complete expression
		Matcher mAlias = Pattern.compile("^(.*[\\w)\"\\]`'])\\s+([\\w$#@]+|\"[^\"]*\"|\\[[^\\]]*\\])$", Pattern.DOTALL).matcher(strItem);
		if (mAlias.find() && mask(mAlias.group(1)).indexOf(' ') < 0) {
			return new QueryField(mAlias.group(1).trim(), unquoteIdentifier(mAlias.group(2)));
		}
		return new QueryField(strItem, null);
	}

	/**
	 * Reads the table name (and an alias) starting at nPos. Returns the position after the name,
	 * or -1 when there is no name.
	 */
	private int readTable(String s, int nPos) {
		nPos = skipSpaces(s, nPos);
		Matcher m = IDENTIFIER.matcher(s);
		m.region(nPos, s.length());
		if (!m.lookingAt()) {
			return -1;
		}
		String strName = unquoteIdentifier(s.substring(m.start(), m.end()));
		int nEnd = m.end();
		String strAlias = null;
		Matcher mAlias = Pattern.compile("(?i)\\s+(?:AS\\s+)?([\\w$#@]+)").matcher(s);
		mAlias.region(nEnd, s.length());
		if (mAlias.lookingAt()) {
			String strWord = mAlias.group(1).toUpperCase(Locale.US);
			if (!isReservedWord(strWord)) {
				strAlias = mAlias.group(1);
				nEnd = mAlias.end();
			}
		}
		m_table = new QueryTable(strName, strAlias);
		return nEnd;
	}

	private static boolean isReservedWord(String strWord) {
		switch (strWord) {
			case "WHERE": case "SET": case "VALUES": case "SELECT": case "LEFT": case "RIGHT":
			case "INNER": case "OUTER": case "CROSS": case "JOIN": case "ON": case "GROUP":
			case "ORDER": case "HAVING": case "LIMIT": case "UNION": case "NATURAL": case "DEFAULT":
			case "FULL": case "USING": case "EXCEPT": case "INTERSECT":
				return true;
			default:
				return false;
		}
	}

	private void setWhere(CharSequence where) {
		if (where == null) {
			m_strWhere = null;
			return;
		}
		String strWhere = where.toString().trim();
		Matcher m = Pattern.compile("(?i)^WHERE\\b").matcher(strWhere);
		if (m.find()) {
			strWhere = strWhere.substring(m.end()).trim();
		}
		m_strWhere = strWhere.length() == 0 ? null : strWhere;
	}

	/**
	 * Builds the SQL text again from the parts, with any change made through the setters.
	 */
	public String RegenerateSql() {
		if (m_nSqlType == SQL_ERROR || m_table == null && m_nSqlType != SQL_SELECT) {
			return m_strSentence;
		}
		StringBuilder sb = new StringBuilder();
		switch (m_nSqlType) {
			case SQL_INSERT:
				sb.append("INSERT ");
				if (m_strModifier.length() > 0) {
					sb.append(m_strModifier).append(' ');
				}
				sb.append("INTO ").append(m_table.getTableName());
				if (m_strInsertTail != null && m_fields.size() == 0) {
					sb.append(' ').append(m_strInsertTail);
				} else {
					StringBuilder sbValues = new StringBuilder();
					sb.append(" (");
					boolean bFirst = true;
					for (Map.Entry<String, String> entry : m_fields.entrySet()) {
						if (!bFirst) {
							sb.append(", ");
							sbValues.append(", ");
						}
						bFirst = false;
						sb.append(entry.getKey());
						sbValues.append(entry.getValue());
					}
					sb.append(") VALUES (").append(sbValues).append(')');
				}
				break;
			case SQL_UPDATE:
				sb.append("UPDATE ");
				if (m_strModifier.length() > 0 && m_strModifier.toUpperCase(Locale.US).startsWith("OR ")) {
					sb.append(m_strModifier).append(' ');
				}
				sb.append(m_table.getTableName()).append(" SET ");
				boolean bFirst = true;
				for (Map.Entry<String, String> entry : m_fields.entrySet()) {
					if (!bFirst) {
						sb.append(", ");
					}
					bFirst = false;
					sb.append(entry.getKey()).append('=').append(entry.getValue());
				}
				appendWhere(sb);
				break;
			case SQL_DELETE:
				sb.append("DELETE FROM ").append(m_table.getTableName());
				appendWhere(sb);
				break;
			case SQL_SELECT:
				sb.append("SELECT ").append(m_strSelectList);
				if (m_strFromClause != null) {
					sb.append(" FROM ").append(m_strFromClause);
				}
				appendWhere(sb);
				if (m_strGroupBy != null) {
					sb.append(" GROUP BY ").append(m_strGroupBy);
				}
				if (m_strHaving != null) {
					sb.append(" HAVING ").append(m_strHaving);
				}
				if (m_strOrderBy != null) {
					sb.append(" ORDER BY ").append(m_strOrderBy);
				}
				if (m_strLimit != null) {
					sb.append(" LIMIT ").append(m_strLimit);
				}
				if (m_strCompound != null) {
					sb.append(' ').append(m_strCompound);
				}
				break;
			default:
				return m_strSentence;
		}
		return sb.toString();
	}

	private void appendWhere(StringBuilder sb) {
		if (m_strWhere != null && m_strWhere.length() > 0) {
			sb.append(" WHERE ").append(m_strWhere);
		}
	}

	public String GetSentence() {
		return m_strSentence;
	}

	public int GetSqlType() {
		return m_nSqlType;
	}

	/**
	 * Changes the kind of sentence RegenerateSql writes, e.g. an INSERT turned into an UPDATE of
	 * the same fields.
	 */
	public void SetSqlType(int nSqlType) {
		m_nSqlType = nSqlType;
	}

	public String GetTableName() {
		return m_table == null ? null : m_table.getTableName();
	}

	public QueryTable getTableFrom() {
		return m_table;
	}

	public String GetRowIdFieldName() {
		return m_strRowIdFieldName;
	}

	public void SetRowIdFieldName(String strRowIdFieldName) {
		m_strRowIdFieldName = (strRowIdFieldName == null || strRowIdFieldName.length() == 0) ? "ROWID" : strRowIdFieldName;
	}

	/**
	 * The WHERE condition without the WHERE keyword, or "" when there is none (callers scan it).
	 */
	public String GetWhereSentence() {
		return m_strWhere == null ? "" : m_strWhere;
	}

	/**
	 * Replaces the condition. A leading WHERE keyword is dropped, and empty text removes it.
	 */
	public void SetWhereSentence(CharSequence where) {
		setWhere(where);
	}

	public String getOrderBySentence() {
		return m_strOrderBy;
	}

	public Vector<QueryField> getQueryFields() {
		return m_lstQueryFields;
	}

	/**
	 * The live field table of an INSERT or UPDATE: name to SQL literal. Changes to it show in
	 * RegenerateSql.
	 */
	public Hashtable<String, String> GetFields() {
		return m_fields;
	}

	public boolean FieldExists(String strFieldName) {
		return findFieldKey(strFieldName) != null;
	}

	public String GetFieldValue(String strFieldName) {
		String strKey = findFieldKey(strFieldName);
		return strKey == null ? null : m_fields.get(strKey);
	}

	/**
	 * Sets the SQL literal of a field, adding the field when it is not there.
	 */
	public void SetFieldValue(String strFieldName, String strValue) {
		String strKey = findFieldKey(strFieldName);
		if (strKey == null) {
			strKey = strFieldName;
		}
		m_fields.put(strKey, strValue == null ? "NULL" : strValue);
	}

	public int GetFieldType(String strFieldName) {
		return getLiteralType(GetFieldValue(strFieldName));
	}

	private String findFieldKey(String strFieldName) {
		if (strFieldName == null) {
			return null;
		}
		if (m_fields.containsKey(strFieldName)) {
			return strFieldName;
		}
		for (Enumeration<String> e = m_fields.keys(); e.hasMoreElements(); ) {
			String strKey = e.nextElement();
			if (strKey.equalsIgnoreCase(strFieldName)) {
				return strKey;
			}
		}
		return null;
	}

	/**
	 * The row id of the sentence: the value of the row id field of an INSERT or UPDATE, or the
	 * value compared with it in the WHERE condition. Null when there is none.
	 */
	public String GetRowId() {
		String strValue = GetFieldValue(m_strRowIdFieldName);
		if (strValue != null) {
			return unquoteLiteral(strValue);
		}
		if (m_strWhere == null) {
			return null;
		}
		Matcher m = Pattern.compile("(?i)(?:^|[^\\w.])(?:[\\w\"\\[\\]`]+\\.)?[\"\\[`]?" + Pattern.quote(m_strRowIdFieldName)
				+ "[\"\\]`]?\\s*=\\s*('(?:[^']|'')*'|[^\\s)]+)").matcher(m_strWhere);
		if (m.find()) {
			return unquoteLiteral(m.group(1));
		}
		return null;
	}

	/**
	 * Tidies the parsed field names: table qualifiers and identifier quotes are removed, and with
	 * bNormalize the values are trimmed as well. False when no sentence is parsed.
	 */
	public boolean Normalize(boolean bNormalize) {
		if (m_nSqlType == SQL_ERROR) {
			return false;
		}
		Hashtable<String, String> fields = new Hashtable<String, String>();
		for (Map.Entry<String, String> entry : m_fields.entrySet()) {
			String strValue = entry.getValue();
			fields.put(unquoteIdentifier(stripQualifier(entry.getKey())), bNormalize ? strValue.trim() : strValue);
		}
		m_fields.clear();
		m_fields.putAll(fields);
		return true;
	}

	/**
	 * Removes from this UPDATE the fields whose value is the same in the shadow sentence, so only
	 * the changed fields are sent. The row id field is always kept. Returns the number of fields
	 * left.
	 */
	public int StripSqlFields(SqlParser sqlShadow, int nGlobalDepth) throws Exception {
		if (sqlShadow == null) {
			throw new IllegalArgumentException("StripSqlFields(): Empty shadow sentence");
		}
		if (m_nSqlType != SQL_UPDATE || nGlobalDepth < 0) {
			return m_fields.size();
		}
		ArrayList<String> lstRemove = new ArrayList<String>();
		for (Map.Entry<String, String> entry : m_fields.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(m_strRowIdFieldName)) {
				continue;
			}
			String strShadow = sqlShadow.GetFieldValue(entry.getKey());
			if (strShadow != null && strShadow.equals(entry.getValue())) {
				lstRemove.add(entry.getKey());
			}
		}
		for (String strKey : lstRemove) {
			m_fields.remove(strKey);
		}
		return m_fields.size();
	}

	/**
	 * Writes the sentence in a form Deserialize reads back: version, row id field name and the
	 * regenerated SQL.
	 */
	public byte[] Serialize() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(SERIAL_VERSION);
		writeString(dos, m_strRowIdFieldName);
		writeString(dos, RegenerateSql());
		dos.flush();
		return os.toByteArray();
	}

	public int Deserialize(byte[] data) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		int nVersion = dis.readInt();
		if (nVersion != SERIAL_VERSION) {
			throw new IOException("Unknown serialized sentence version " + nVersion);
		}
		SetRowIdFieldName(readString(dis));
		return ParseSqlString(readString(dis));
	}

	private static void writeString(DataOutputStream dos, String s) throws IOException {
		if (s == null) {
			dos.writeInt(-1);
			return;
		}
		byte[] data = s.getBytes(StandardCharsets.UTF_8);
		dos.writeInt(data.length);
		dos.write(data);
	}

	private static String readString(DataInputStream dis) throws IOException {
		int nLength = dis.readInt();
		if (nLength < 0) {
			return null;
		}
		byte[] data = new byte[nLength];
		dis.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * Turns parsed field literals into ContentValues. Returns null when a value is an expression
	 * (a formula or a function call) that only the SQL text can carry, or when there are no
	 * fields.
	 */
	public static ContentValues convertFieldsToContentValues(Hashtable<String, String> fields) {
		if (fields == null || fields.size() == 0) {
			return null;
		}
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> entry : fields.entrySet()) {
			String strKey = entry.getKey();
			String strValue = entry.getValue().trim();
			switch (getLiteralType(strValue)) {
				case FIELD_TYPE_NULL:
					values.putNull(strKey);
					break;
				case FIELD_TYPE_STRING:
					values.put(strKey, unquoteLiteral(strValue));
					break;
				case FIELD_TYPE_NUMBER:
					if (INTEGER.matcher(strValue).matches()) {
						values.put(strKey, Long.parseLong(strValue.startsWith("+") ? strValue.substring(1) : strValue));
					} else {
						values.put(strKey, Double.parseDouble(strValue));
					}
					break;
				case FIELD_TYPE_BINARY:
					values.put(strKey, hexToBytes(unquoteLiteral(strValue.substring(1))));
					break;
				default:
					return null;
			}
		}
		return values;
	}

	/**
	 * The condition of a WHERE clause as SQLiteDatabase.update and delete take it: without the
	 * WHERE keyword, null when empty.
	 */
	public static String getWhereOnlyFields(String strWhere) {
		if (strWhere == null) {
			return null;
		}
		String s = strWhere.trim();
		Matcher m = Pattern.compile("(?i)^WHERE\\b").matcher(s);
		if (m.find()) {
			s = s.substring(m.end()).trim();
		}
		return s.length() == 0 ? null : s;
	}

	private static int getLiteralType(String strValue) {
		if (strValue == null) {
			return FIELD_TYPE_NULL;
		}
		String s = strValue.trim();
		if (s.equalsIgnoreCase("NULL")) {
			return FIELD_TYPE_NULL;
		}
		if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\''
				&& s.substring(1, s.length() - 1).replace("''", "").indexOf('\'') < 0) {
			return FIELD_TYPE_STRING;
		}
		if (BLOB.matcher(s).matches()) {
			return FIELD_TYPE_BINARY;
		}
		if (NUMBER.matcher(s).matches()) {
			return FIELD_TYPE_NUMBER;
		}
		return FIELD_TYPE_EXPRESSION;
	}

	private static byte[] hexToBytes(String strHex) {
		byte[] data = new byte[strHex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(strHex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/**
	 * 'It''s' gives It's. Text that is not a quoted literal comes back as it is.
	 */
	static String unquoteLiteral(String strValue) {
		if (strValue == null) {
			return null;
		}
		String s = strValue.trim();
		if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'') {
			return s.substring(1, s.length() - 1).replace("''", "'");
		}
		return s;
	}

	/**
	 * "NAME", [NAME] and `NAME` give NAME.
	 */
	static String unquoteIdentifier(String strName) {
		if (strName == null) {
			return null;
		}
		String s = strName.trim();
		if (s.length() >= 2) {
			char c = s.charAt(0), e = s.charAt(s.length() - 1);
			if ((c == '"' && e == '"') || (c == '[' && e == ']') || (c == '`' && e == '`')) {
				return s.substring(1, s.length() - 1);
			}
		}
		return s;
	}

	/**
	 * T.NAME gives NAME. An expression that is not a plain (qualified) column is returned
	 * trimmed.
	 */
	static String stripQualifier(String strExpression) {
		if (strExpression == null) {
			return null;
		}
		String s = strExpression.trim();
		Matcher m = IDENTIFIER.matcher(s);
		if (m.matches()) {
			return unquoteIdentifier(m.group(1));
		}
		return s;
	}

	private static int skipSpaces(String s, int nPos) {
		while (nPos < s.length() && Character.isWhitespace(s.charAt(nPos))) {
			nPos++;
		}
		return nPos;
	}

	/**
	 * Index of the parenthesis closing the one at nOpen, skipping quoted text, or -1.
	 */
	private static int findClosingParen(String s, int nOpen) {
		int nDepth = 0;
		char cQuote = 0;
		for (int i = nOpen; i < s.length(); i++) {
			char c = s.charAt(i);
			if (cQuote != 0) {
				if (c == cQuote) {
					cQuote = 0;
				}
				continue;
			}
			if (c == '\'' || c == '"' || c == '`') {
				cQuote = c;
			} else if (c == '[') {
				cQuote = ']';
			} else if (c == '(') {
				nDepth++;
			} else if (c == ')') {
				nDepth--;
				if (nDepth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * A copy of the text, same length, where quoted text and everything inside parentheses is
	 * replaced by a filler, so keyword and separator searches only see the top level.
	 */
	private static String mask(String s) {
		char[] ac = s.toCharArray();
		int nDepth = 0;
		char cQuote = 0;
		for (int i = 0; i < ac.length; i++) {
			char c = ac[i];
			if (cQuote != 0) {
				if (c == cQuote) {
					cQuote = 0;
				}
				ac[i] = MASK;
				continue;
			}
			if (c == '\'' || c == '"' || c == '`') {
				cQuote = c;
				ac[i] = MASK;
			} else if (c == '[') {
				cQuote = ']';
				ac[i] = MASK;
			} else if (c == '(') {
				nDepth++;
				ac[i] = MASK;
			} else if (c == ')') {
				nDepth--;
				ac[i] = MASK;
			} else if (nDepth > 0) {
				ac[i] = MASK;
			}
		}
		return new String(ac);
	}

	private static ArrayList<String> splitTopLevel(String s) {
		ArrayList<String> lst = new ArrayList<String>();
		String strMasked = mask(s);
		int nStart = 0;
		for (int i = 0; i < strMasked.length(); i++) {
			if (strMasked.charAt(i) == ',') {
				lst.add(s.substring(nStart, i));
				nStart = i + 1;
			}
		}
		String strLast = s.substring(nStart);
		if (strLast.trim().length() > 0 || lst.size() > 0) {
			lst.add(strLast);
		}
		return lst;
	}

	@Override
	public String toString() {
		return RegenerateSql();
	}
}
