/*
 * Holds a table of rows parsed from an XML response and exposes it through the ResultSet
 * interface. setData decodes the bytes, parses them with DOM and hands the row list to loadRows.
 * loadRows fills lstColumnNames from the first row and stores each row as an Object array under
 * its 0-based row number in tableRows. A cursor starting at -1 is advanced by next or set by
 * moveTo. The getters read the row under the cursor by 1-based column index, resolving names
 * through lstColumnNames, and "Z" fields produce nested instances kept in lstChildren so close
 * releases them with the parent.
 */
package com.jaltemex.db.impl.http;

import android.text.TextUtils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class CGSProxyResultSet implements ResultSet {
	/**
	 * Column names in row order; position p in this vector is column p+1 for the index-based
	 * getters.
	 */
	private final Vector<String> lstColumnNames = new Vector<String>();
	/**
	 * Rows keyed by consecutive row numbers from 0; next and moveTo test whether a row exists by
	 * looking up its key, since no row count is kept.
	 */
	private final Hashtable<Integer, Object[]> tableRows = new Hashtable<Integer, Object[]>();

	/**
	 * Cursor position where navigation last failed; -1000 never equals a cursor value, so EOF
	 * stays false until next or moveTo fails.
	 */
	private int nLastPosition = -1000;
	/**
	 * Starts before the first row, so the first successful next() moves to row 0.
	 */
	private int nCurrentPosition = -1;

	/**
	 * Nested result sets created for "Z" fields, closed together with this one.
	 */
	private final Vector<ResultSet> lstChildren = new Vector<ResultSet>();

	public CGSProxyResultSet() {
	}

	@Override
	public boolean EOF() {
		// True only after a failed next or moveTo has recorded the cursor position. With rows 0
		// and 1, next succeeds twice; the third call finds no key 2 and sets nLastPosition to 1,
		// which equals the cursor.
		return nLastPosition == nCurrentPosition;
	}

	@Override
	public void close() {
		try {
			for (int i = 0; i < lstChildren.size(); i++) {
				lstChildren.elementAt(i).close();
			}

			tableRows.clear();
			lstColumnNames.removeAllElements();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public int getColumnCount() {
		try {
			return lstColumnNames.size();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	@Override
	public String getColumnName(int nColumn) {
		try {
			// An out-of-range index throws inside elementAt, and the caller gets an empty name
			// instead.
			return lstColumnNames.elementAt(nColumn);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "";
	}

	@Override
	public int getInt(String columnName) throws SQLException {
		String value;
		try {
			value = getString(columnName);

			// Missing columns and null values reach parseInt as the text "null", so they fail and
			// are rethrown as SQLException.
			return Integer.parseInt(value);
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		try {
			// Indexes are 1-based; zero or a negative index gives an empty string without reading
			// the row.
			if (columnIndex > 0) {
				return String.valueOf(getValue(columnIndex));
			} else {
				return "";
			}
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public String getString(String columnName) throws SQLException {
		try {
			return String.valueOf(getValue(columnName));
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	public Object getValue(String columnName) throws SQLException {
		try {
			// An unknown name gives -1 here, so the call below asks for column 0 and gets null.
			int columnIndex = lstColumnNames.indexOf(columnName);

			return getValue(columnIndex + 1);
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	public Object getValue(int columnIndex) throws SQLException {
		if (columnIndex > 0) {
			// Converts the 1-based index to the array position.
			columnIndex--;

			// With the cursor before the first row there is no entry for it, so null is returned.
			Object[] values = tableRows.get(nCurrentPosition);

			if (values != null) {
				return values[columnIndex];
			}
		}

		return null;
	}

	@Override
	public boolean next() throws SQLException {
		try {
			// Because rows sit under consecutive keys, whether the next key exists decides whether
			// another row follows.
			if (tableRows.containsKey(nCurrentPosition + 1)) {
				nCurrentPosition++;
				return true;
			} else {
				// Leaves the cursor on the last row and marks EOF there.
				nLastPosition = nCurrentPosition;
				return false;

			}
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	public void setData(final ByteArrayBuffer data) throws ParserConfigurationException, java.sql.SQLException,
			SQLException {
		if (data == null) {
			return;
		}

		Node tNode;
		// ISO-8859-1 maps each byte to one char, and the declaration added below names the same
		// encoding when the text is turned back into bytes.
		final String csData = new String(data.buffer(), Charset.forName("ISO-8859-1")).trim();

		try {
			final Document doc;
			// A declaration is prepended only when the text does not already start with one.
			final ByteArrayInputStream inStream = new ByteArrayInputStream((csData.startsWith("<?xml ") ? csData
					: "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + csData).getBytes(Charset.forName("ISO-8859-1")));
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Server data must not pull in external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// Parser does not support these features
			}
			final DocumentBuilder db = dbf.newDocumentBuilder();

			db.isValidating();
			doc = db.parse(inStream);

			inStream.close();

			doc.getDocumentElement().normalize();

			final NodeList records;

			tNode = null;

			records = doc.getChildNodes();

			// The first element among the document's children is the root; comments and processing
			// instructions before it are skipped.
			for (int i = 0; i < records.getLength(); i++) {
				final Node record = records.item(i);

				if (record.getNodeType() == Node.ELEMENT_NODE) {
					tNode = record;
					break;
				}
			}

			if (tNode == null) {
				throw new java.sql.SQLException("No data return.");
			}

			// A root named error, in any case, becomes an exception carrying the server's text, or
			// the default message when there is no text.
			if (tNode.getNodeName().toLowerCase().equals("error")) {
				String szError = "Error desconocido.";
				if (doc.getFirstChild().getFirstChild() != null) {
					szError = doc.getFirstChild().getFirstChild().getNodeValue();
				}

				throw new java.sql.SQLException(szError);
			}

			final NodeList rows;
			// A root other than R (any case) is a container whose children are the rows; a root
			// named R is itself the single row, passed in the document's child list.
			if ("R".compareToIgnoreCase(tNode.getNodeName()) != 0) {
				rows = tNode.getChildNodes();
			} else {
				rows = records;
			}

			loadRows(rows);

		} catch (SAXException e) {
			e.printStackTrace();

			// Text that is not well-formed XML becomes a one-row table with ID 1 and the raw text
			// as VALUE.
			addSingleValue(csData);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The ID and VALUE columns are added only if absent, and row 0 is overwritten, so repeated
	 * calls still leave one row.
	 */
	private void addSingleValue(String csData) {
		if (!lstColumnNames.contains("ID")) {
			lstColumnNames.addElement("ID");
		}
		if (!lstColumnNames.contains("VALUE")) {
			lstColumnNames.addElement("VALUE");
		}

		tableRows.put(0, new Object[] { 1, csData });
	}

	/**
	 * Converts row elements into tableRows, numbering them 0 upwards in document order;
	 * non-element nodes such as whitespace text are ignored.
	 */
	public void loadRows(NodeList records) throws java.sql.SQLException, SQLException {
		int nRows = 0;
		if (records == null) {
			throw new java.sql.SQLException("No se devolvieron resultados.");
		}

		boolean blnAddIDColumn = false;
		boolean first = true;
		for (int i = 0; i < records.getLength(); i++) {
			final Node record = records.item(i);

			if (record.getNodeType() == Node.ELEMENT_NODE) {
				// Row elements must be named exactly R; a nak element raises its message, and any
				// other element name raises a connection error.
				if (!"R".equals(record.getNodeName())) {
					if ("nak".compareToIgnoreCase(record.getNodeName()) == 0) {
						final NodeList nl = record.getChildNodes();
						// Falls back to child position 1 when no dsc child is found.
						int dsc = 1;

						for (int z = 0; z < nl.getLength(); z++) {
							final Node tId = nl.item(z);
							if (tId.getNodeName().compareToIgnoreCase("dsc") == 0) {
								dsc = z;
								break;
							}
						}

						String szError;
						if (nl.item(dsc).getFirstChild() != null) {
							szError = StringUtils.SafeToString(nl.item(dsc).getFirstChild().getNodeValue());
						} else {
							szError = "Data Error.";
						}

						throw new java.sql.SQLException(szError);
					} else {
						throw SQLException.createException("Connection error");
					}
				}

				final NodeList children = record.getChildNodes();
				final Vector<Object> lstFields = new Vector<Object>();

				for (int j = 0; j < children.getLength(); j++) {
					final Node item = children.item(j);

					if (item.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}

					try {

						// Fields are F elements with attributes N (column name), V (value) and T
						// (type).
						if ("F".equals(children.item(j).getNodeName())) {
							Node nodeName = children.item(j).getAttributes().getNamedItem("N");
							Node nodeValue = children.item(j).getAttributes().getNamedItem("V");
							Node nodeType = children.item(j).getAttributes().getNamedItem("T");
							final Object val;

							// T decides the conversion: missing T gives null, empty T the raw V
							// text, NC a boolean defaulting to false, N alone an int, N plus more
							// characters a double, and anything else the raw text. For T="N2" and
							// V="3.5" the stored value is the double 3.5.
							if (nodeType != null) {
								String csType = nodeType.getNodeValue();

								if (TextUtils.isEmpty(csType)) {
									val = nodeValue.getNodeValue();
								} else {

									// A Z field holds nested rows in its own child elements; they
									// are loaded into a separate result set that becomes the field
									// value.
									if ("Z".equals(csType)) {
										final NodeList children2 = children.item(j).getChildNodes();
										final ResultSet crs = new CGSProxyResultSet();

										lstChildren.add(crs);

										((CGSProxyResultSet) crs).loadRows(children2);

										lstFields.addElement(crs);
										continue;

									} else if ("NC".equals(csType)) {
										val = StringUtils.ParseBoolValue(nodeValue.getNodeValue(), false);
									} else if (csType.startsWith("N")) {
										if (csType.length() > 1) {
											val = NumberUtils.SafeToDouble(nodeValue.getNodeValue());
										} else {
											val = NumberUtils.SafeToInt(nodeValue.getNodeValue());
										}

									} else {
										val = nodeValue.getNodeValue();
									}
								}
							} else {
								val = null;
							}

							lstFields.addElement(val);

							// Column names are collected only while reading the first row, and
							// later rows are matched to them by position alone.
							if (first) {
								// Add Columns
								lstColumnNames.addElement(nodeName.getNodeValue());
							}
						}

					} catch (Exception e) {
						// A field that throws while converting is logged and left out of the row.
						e.printStackTrace();
					}
				}

				// When the first row has no ID field, an ID column is appended, and every row then
				// gets its row number as its last value: rows 0, 1, 2 get IDs 0, 1, 2.
				if (first && !lstColumnNames.contains("ID")) {
					lstColumnNames.addElement("ID");
					blnAddIDColumn = true;
				}

				if (blnAddIDColumn) {
					lstFields.addElement(nRows);
				}

				final Object[] values = new Object[lstFields.size()];

				lstFields.copyInto(values);

				tableRows.put(nRows, values);

				nRows++;

				first = false;
			}
		}
	}

	@Override
	public Date getDate(String columnName) {
		return null;
	}

	@Override
	public Object getValue(String columnName, int nReturnType) throws SQLException {
		// A non-zero return type turns the value into a string; nested result sets are returned as
		// they are, and null stays null.
		if (nReturnType != 0) {
			Object ret = getValue(columnName);
			if (ret instanceof ResultSet) {
				return ret;
			}
			return ret != null ? String.valueOf(ret) : null;
		}

		return getValue(columnName);
	}

	@Override
	public Object getValue(int columnIndex, int nReturnType) throws SQLException {
		try {
			if (nReturnType != 0) {
				Object ret = getValue(columnIndex);
				if (ret instanceof ResultSet) {
					return ret;
				}
				return ret != null ? String.valueOf(ret) : null;
			}

			return getValue(columnIndex);
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public boolean moveTo(int nRecord) throws SQLException {
		try {
			// Jumps directly to a stored row number; a missing number keeps the cursor where it is
			// and marks EOF at it.
			if (tableRows.containsKey(nRecord)) {
				nCurrentPosition = nRecord;
				return true;
			} else {
				nLastPosition = nCurrentPosition;
				return false;
			}
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public int[] getColumnTypes() {
		return null;
	}

	@Override
	public byte[] getBytes(String tColumnName) {
		return null;
	}
}
