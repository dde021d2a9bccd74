/*
 * Runs SELECT statements against the Android contacts provider by parsing the SQL and rewriting
 * application field names into contact column names. Four fixed names map by index between the two
 * parallel arrays: email, id, name and phone. executeQuery rewrites the WHERE and ORDER BY
 * clauses, queries the contacts URI, and hands the cursor to a ContactsResultSet. That result set
 * calls back into getContactField and getXoneField to translate names, and into getConnection to
 * reach the ContentResolver.
 */
package com.pelvera.db.impl.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.QueryField;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

public class ContactsStatement implements Statement {

	private final ContactsConnection connection;
	private SQLiteStatement statement;
	/**
	 * Must stay index-aligned with CONTACTS_FIELDS, since both lookups use the same position.
	 */
	private static final String XONE_FIELDS[] = {
						"email","id","name","phone"};

	/**
	 * The phone and email entries carry markers that are not real contact columns;
	 * ContactsResultSet fetches these two fields through separate data-table queries instead.
	 */
	private static final String CONTACTS_FIELDS[] = {
						"##EMAIL##data1","_id","display_name","##PHONE##data1"};

	public ContactsStatement(ContactsConnection conn) {

		this.connection = conn;
	}

	public void close() {

		if (statement!=null) {

			statement.close();
			statement = null;
		}
	}

	@Override
	public Object execute(String sql) {
		return (true);
	}

	@Override
	public Object execute(SqlParser sql) {
		return (null);
	}

	@Override
	public ResultSet executeQuery(String sSql, int nTimeout)	throws SQLException {

			try {

				SqlParser p = new SqlParser("ROWID");
				p.Clear();
				p.ParseSqlString(sSql);

				Vector<QueryField> qf = p.getQueryFields();
				ArrayList<String> fields = new ArrayList<String>();
				String selection = p.GetWhereSentence();
				String orderBy = p.getOrderBySentence();

				if (TextUtils.isEmpty(selection)) {

					selection = null;
				}

				if (TextUtils.isEmpty(orderBy)) {

					orderBy = null;
				}

				// Only fields that map to a contact column are rewritten. For example, "name =
				// 'Ann'" becomes "display_name = 'Ann'".
				for (int nCont=0; nCont<qf.size(); nCont++) {

					QueryField field = qf.get(nCont);
					String sField = field.getName();

					String sContactField = getContactField(sField);

					if (!TextUtils.isEmpty(sContactField)) {

						fields.add(sContactField);

						// Only whole identifiers outside quoted values are rewritten, so "id" in
						// 'David' or "name" in display_name stays as it is.
						String sFieldPattern = "\\b" + Pattern.quote(sField) + "\\b(?=([^']*'[^']*')*[^']*$)";

						if (!TextUtils.isEmpty(selection)) {

							selection = selection.replaceAll(sFieldPattern, sContactField);
						}

						if (!TextUtils.isEmpty(orderBy)) {

							orderBy = orderBy.replaceAll(sFieldPattern, sContactField);
						}
					}
				}

				// Returns null when no selected field maps to a contact column.
				if (fields.size()==0) {

					return (null);
				}

				Cursor cur = null;
				Uri uri = ContactsContract.Contacts.CONTENT_URI;
				ContentResolver cr = connection.getContentResolver();

				// The projection is null, so every contact column is returned; the fields list
				// only decides whether to run the query.
				cur = cr.query(uri, null, selection, null, orderBy);

				// A null cursor makes the constructor throw, and the catch below rethrows it as
				// SQLException.
				ContactsResultSet rs = new ContactsResultSet(cur,this);

				return (rs);
			}
			catch(Exception x) {

				throw SQLException.createException(x);
			}
	}

	@Override
	public int executeUpdate(String sql) throws Exception {
		return (1);
	}

	@Override
	public Object executeInsert(String sql) {
		return (execute(sql));
	}

	/**
	 * Strips a table prefix, so c.name becomes name; an empty or null input gives an empty string.
	 */
	private String getCleanFieldName(String sField) {

		String sResult = "";

		if (TextUtils.isEmpty(sField)) {

			return (sResult);
		}

		int nPos = sField.indexOf('.');

		if (nPos>=0) {

			return (sField.substring(nPos+1));
		}

		return (sField);
	}

	public String getContactField(String sField) {

		for (int nCont=0; nCont<XONE_FIELDS.length; nCont++) {

			// Matching ignores the case of the input, so NAME and t.Name both map to display_name;
			// an unknown name returns null.
			if (XONE_FIELDS[nCont].equals( getCleanFieldName(sField).toLowerCase() ) ) {

				return (CONTACTS_FIELDS[nCont]);
			}
		}

		return (null);
	}

	public String getXoneField(String sField) {

		if (TextUtils.isEmpty(sField)) {

			return (null);
		}

		for (int nCont=0; nCont<CONTACTS_FIELDS.length; nCont++) {

			if ( sField.equals(CONTACTS_FIELDS[nCont]) ) {

				return (XONE_FIELDS[nCont]);
			}
		}

		// An unknown column name is returned unchanged; null or empty input returns null.
		return (sField);
	}

	public ContactsConnection getConnection() {
		return connection;
	}

    @Override
    public int cancelProcess(int nId) {
        return 0;
    }
}
