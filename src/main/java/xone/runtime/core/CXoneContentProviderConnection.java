/*
 * Serves SELECT queries from an Android content provider through the application's record-set
 * interface. setNodeData reads the connection string from configuration, taking the provider URI
 * and a debug switch from it. CreateRecordset with a SQL string parses the statement, sends only
 * its field names as the projection and wraps the returned cursor. The nested result set adapts
 * that cursor and treats a null cursor as an empty result. Most other connection hooks return
 * null, false or 0.
 */
package xone.runtime.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.sqlparser.QueryField;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class CXoneContentProviderConnection extends XoneConnectionData {
	/**
	 * Content URI string taken from the data source entry; it is null until setNodeData runs, so
	 * that call must come before CreateRecordset.
	 */
	private String sDataSource;
	/**
	 * When true, a missing resolver or cursor raises an exception instead of yielding an empty
	 * result set.
	 */
	private boolean bDebug;
	private final Context context;

	public CXoneContentProviderConnection(final Context context,
			String strConnection, IXoneApp app) {
		super(strConnection, app);
		// Keeps the application context rather than the given one for resolver lookups.
		this.context = context.getApplicationContext();
	}

	@Override
	public void setNodeData(IXmlNode node) {
		super.setNodeData(node);
		m_strConnString = GetNodeValue("connstring");
		HashMap<String, String> mapValues = ConnectionStringUtils
				.parseConnectionString(m_strConnString, true);
		sDataSource = mapValues.get("data source");
		bDebug = StringUtils.ParseBoolValue(mapValues.get("debug"), false);

	}

	@SuppressWarnings("deprecation")
	@Override
	public ResultSet CreateRecordset(Connection conn, String strSql)
			throws Exception {
		Uri uri = Uri.parse(sDataSource);
		ContentResolver resolver = context.getContentResolver();
		if (resolver == null) {
			if (bDebug) {
				throw new IllegalStateException(
						"Cannot obtain content resolver");
			}
			// Without debug, a missing resolver yields a result set over no cursor, which reports
			// EOF at once.
			return new ContentProviderResultSet(null);
		}
		SqlParser parser = new SqlParser((String) null);
		// A parsing failure is reported as -1; anything other than a SELECT is rejected next.
		int st_type = parser.ParseSqlString(strSql);
		if (st_type == -1) {
			throw new IllegalArgumentException("Error parsing SQL sentence");
		}
		// 4 is the statement type of a SELECT query
		if (st_type != 4) {
			throw new IllegalArgumentException(
					"SQL sentence must be a SELECT statement");
		}
		// Only column names reach the provider; WHERE, ORDER BY and other clauses of the parsed
		// SQL are not forwarded.
		Vector<QueryField> vFields = parser.getQueryFields();
		int nSize = vFields.size();
		String aFields[] = new String[nSize];
		QueryField field;
		for (int n = 0; n < nSize; n++) {
			field = vFields.get(n);
			aFields[n] = field.getName();
		}

		// Selection, arguments and sort order are all null, so the provider returns whatever rows
		// it yields for that URI, limited to the requested columns.
		Cursor cursor = resolver.query(uri, aFields, null, null, null);
		if (bDebug && cursor == null) {
			throw new IllegalArgumentException("Cannot obtain results");
		}
		// Without debug, a null cursor is still wrapped, so it behaves as an empty result.
		return new ContentProviderResultSet(cursor);
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser parser)
			throws Exception {
		return null;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser parser, int nType)
			throws Exception {

		return null;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, CallParameter parameter,
			int nType) throws Exception {

		return null;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, String strSql, int nType)
			throws Exception {

		return null;
	}

	@Override
	public String EscapeString(String strValue) {

		return null;
	}

	@Override
	public Object ExecuteParsedSql(Connection conn, SqlParser parser, boolean bFlag) {

		return null;
	}

	@Override
	public Object ExecuteSqlString(Connection conn, String strSql, boolean bFlag) {

		return null;
	}

	@Override
	public String GenerateRowId(String strPrefix) {

		return null;
	}

	@Override
	public Connection GetNewConnection(boolean bFlag) {

		return null;
	}

	@Override
	public boolean HasEscapeChars() {

		return false;
	}

	@Override
	public String InsertTop(String strSql, int nTop) {

		return null;
	}

	@Override
	public boolean IsOuterJoinSupported() {

		return false;
	}

	@Override
	public boolean LimitAllowed() {

		return false;
	}

	@Override
	public String QuoteFieldName(String strFieldName) {

		return null;
	}

	@Override
	public String ReplaceCustomOper(IFieldProperties properties, String strValue,
			String strOper) {

		return null;
	}

	@Override
	public long RetrieveNumericKey(String strTable, String strField,
			String strWhere, String strSql) {

		return 0;
	}

	@Override
	public void Terminate() {

	}

	@Override
	public boolean TopAllowed() {

		return false;
	}

	@Override
	public boolean acceptsEmptyQueries() {
		return false;
	}

	@Override
	public String getDbmsTag() {

		return null;
	}

	@Override
	public boolean isUniqueRowID(String tableName, String strFieldName) {

		return false;
	}

	@Override
	public boolean retrievesAutonumericKeys() {

		return false;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return true;
	}

	/**
	 * Adapts an Android Cursor to the record-set interface; most accessors check for a null cursor
	 * and return true for EOF, or 0, null or false, instead of touching it.
	 */
	static class ContentProviderResultSet implements ResultSet {

		private final Cursor cursor;

		public ContentProviderResultSet(Cursor cursor) {
			this.cursor = cursor;
		}

		@Override
		public void close() {
			Utils.closeCursorSafely(cursor);
		}

		@Override
		public boolean EOF() {
			if (cursor == null) {
				return true;
			}
			// An empty cursor reports after-last at once; otherwise EOF turns true only after next
			// moves past the last row.
			return cursor.isAfterLast();
		}

		@Override
		public int getColumnCount() {
			if (cursor == null) {
				return 0;
			}
			return cursor.getColumnCount();
		}

		@Override
		public String getColumnName(int nPos) {
			if (cursor == null) {
				return null;
			}
			return cursor.getColumnName(nPos);
		}

		@Override
		public int[] getColumnTypes() {
			// Column types are never reported; callers always get an empty array.
			return new int[0];
		}

		@Override
		public Object getValue(String colname, int type) {
			if (cursor == null) {
				return null;
			}
			// The type argument is ignored, and the value is always read as a string.
			int nColumn = cursor.getColumnIndex(colname);
			return cursor.getString(nColumn);
		}

		@SuppressLint("NewApi")
		@Override
		public Object getValue(int nColumn, int javaType) {
			if (cursor == null) {
				return null;
			}
			// Positive positions are treated as one-based: column 3 reads cursor column 2, while 0
			// and 1 both read cursor column 0.
			if (nColumn > 0) {
				--nColumn;
			}
			if (cursor.isNull(nColumn)) {
				return null;
			}
			// Blob columns of SQLite cursors return raw bytes whatever javaType asks for.
			if (cursor instanceof SQLiteCursor) {
				SQLiteCursor sqliteCursor = (SQLiteCursor) cursor;
				if (sqliteCursor.isBlob(nColumn)) {
					return cursor.getBlob(nColumn);
				}
			}

			// javaType 0 reads a long, 1 and 3 read a string and 2 reads a double; any other code
			// yields null.
			switch (javaType) {
			case 0:
				return cursor.getLong(nColumn);
			case 1:
			case 3:
				return cursor.getString(nColumn);
			case 2:
				return cursor.getDouble(nColumn);
			}
			return null;
		}

		@Override
		public String getString(int nCol) {
			if (cursor == null) {
				return null;
			}
			// Unlike getValue, this index goes to the cursor unchanged, so it is zero-based.
			return cursor.getString(nCol);
		}

		@Override
		public String getString(String nColname) {
			if (cursor == null) {
				return null;
			}
			int nColumn = cursor.getColumnIndex(nColname);
			return cursor.getString(nColumn);
		}

		@Override
		public int getInt(String colname) {
			if (cursor == null) {
				return 0;
			}
			int nColumn = cursor.getColumnIndex(colname);
			return cursor.getInt(nColumn);
		}

		@Override
		public Date getDate(String colname) throws SQLException {
			if (cursor == null) {
				return null;
			}

			// Only 19-character date-time strings and 10-character date strings are parsed;
			// seconds are not read, and any other length leaves every field at zero.
			try {
				int nColumn = cursor.getColumnIndex(colname);
				String strDate = cursor.getString(nColumn);
				if (StringUtils.IsEmptyString(strDate)) {
					return null;
				}
				int nMonth = 0, nDay = 0, nYear = 0, nHours = 0, nMinutes = 0;

				// java.util.Date counts years from 1900 and months from 0
				switch (strDate.length()) {
				case 19:
					// YYYY-MM-DD HH:MM:SS
					nYear = NumberUtils.SafeToInt(strDate.substring(0, 4)) - 1900;
					nMonth = NumberUtils.SafeToInt(strDate.substring(5, 7)) - 1;
					nDay = NumberUtils.SafeToInt(strDate.substring(8, 10));
					nHours = NumberUtils.SafeToInt(strDate.substring(11, 13));
					nMinutes = NumberUtils.SafeToInt(strDate.substring(14, 16));

					break;
				case 10:
					// YYYY-MM-DD
					nYear = NumberUtils.SafeToInt(strDate.substring(0, 4)) - 1900;
					nMonth = NumberUtils.SafeToInt(strDate.substring(5, 7)) - 1;
					nDay = NumberUtils.SafeToInt(strDate.substring(8, 10));
					break;
				}

				return new Date(nYear, nMonth, nDay, nHours, nMinutes);
			} catch (Exception e) {
				// Any parsing or cursor failure is rethrown as the module's SQLException.
				throw SQLException.createException(e);
			}
		}

		@Override
		public byte[] getBytes(String field) {
			if (cursor == null) {
				return null;
			}
			int nColumn = cursor.getColumnIndex(field);
			return cursor.getBlob(nColumn);
		}

		@Override
		public boolean next() {
			if (cursor == null) {
				return false;
			}
			return cursor.moveToNext();
		}

		@Override
		public boolean moveTo(int position) {
			if (cursor == null) {
				return false;
			}
			// Cursor.move is relative, so position is an offset from the current row, not an
			// absolute index.
			return cursor.move(position);
		}
	}

}
