/*
 * Sends a query to an HTTP endpoint by turning its WHERE clause into URL parameters, downloads the
 * response through the connection and parses it into a CGSProxyResultSet. Raw responses are saved
 * in a per-query file under external storage. That file is read back when the connection always
 * prefers the cache, or when a download returns nothing. Only executeQuery reaches the server; the
 * other statement methods return fixed values, and close closes the shared connection.
 */
package com.jaltemex.db.impl.http;

import android.os.Environment;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import xone.utils.ByteArrayBuffer;

public class CGSProxyStatement implements Statement {
	private final CGSProxyConnection cgsProxyConnection;

	public CGSProxyStatement(final CGSProxyConnection connection) {
		cgsProxyConnection = connection;
	}

	@Override
	public void close() {
		// Closing the statement closes the connection passed to the constructor.
		cgsProxyConnection.close();
	}

	@Override
	public Object execute(final String sql) {
		return true;
	}

	@Override
	public ResultSet executeQuery(final String sql, final int nFlags) throws SQLException,
			ParserConfigurationException, com.pelvera.db.commons.SQLException, IOException {

		// In always-offline mode a cached response is returned without any network call.
		if (cgsProxyConnection.isAlwaysUseOfflineCache()) {
			final CGSProxyResultSet rsTmp = getCachedResult(sql);
			if (rsTmp != null) {
				return rsTmp;
			}
		}

		final StringBuilder q = new StringBuilder();

		final SqlParser oParser = new SqlParser("ROWID");

		oParser.ParseSqlString(sql);
		final String csWhere = oParser.GetWhereSentence();
		StringBuffer sb = new StringBuffer();
		boolean blnIn = false;
		String csKey = "";

		// The key is only cleared after a value has been consumed; other characters keep it
		for (int i = 0; i < csWhere.length(); i++) {
			char ch = csWhere.charAt(i);

			// Scans the WHERE text for key=value pairs. Outside quotes, '=' ends a key, a quote
			// toggles literal mode without being kept, and a space or parenthesis ends a value and
			// emits the pair. For (A.X='1'): the opening parenthesis emits nothing, '=' sets key
			// A.X, the quoted 1 is collected, and ')' appends X=1.
			switch (ch) {
			case '=':
				if (blnIn) {
					sb.append(ch);
				} else {
					csKey = sb.toString();
					sb = new StringBuffer();
				}
				continue;
			case '\'':
				blnIn = !blnIn;
				continue;
			case '(':
			case ')':
				if (!blnIn) {
					if ("".equals(csKey)) {
						break;
					}

					String csValue = sb.toString();

					sb = new StringBuffer();

					if (csKey.indexOf('.') != -1) {
						csKey = csKey.substring(csKey.indexOf('.') + 1);
					}

					// Comparison signs stuck to the key are blanked and then trimmed, so AGE>=5
					// yields AGE=5.
					csKey = csKey.replace('>', ' ').replace('<', ' ');

					// A NULL value is sent as an empty parameter.
					if ("NULL".equals(csValue)) {
						csValue = "";
					}

					if (q.length() > 0) {
						q.append("&");
					}

					q.append(URLEncoder.encode(csKey.trim()));
					q.append("=");
					q.append(URLEncoder.encode(csValue));
				} else {
					sb.append(ch);
					continue;
				}

				break;
			case ' ':
				if (blnIn) {
					sb.append(ch);
					continue;
				}

				// AND and OR connectors are dropped, so every pair is simply joined with &.
				if ("AND".equalsIgnoreCase(sb.toString()) || "OR".equalsIgnoreCase(sb.toString())) {
					sb = new StringBuffer();
					break;
				}

				String csValue = sb.toString();

				sb = new StringBuffer();

				if ("".equals(csKey)) {
					break;
				}

				if (csKey.indexOf('.') != -1) {
					csKey = csKey.substring(csKey.indexOf('.') + 1);
				}

				csKey = csKey.replace('>', ' ').replace('<', ' ');

				if ("NULL".equals(csValue)) {
					csValue = "";
				}

				if (q.length() > 0) {
					q.append("&");
				}

				// Keys and values are URL-encoded for every method.
				q.append(URLEncoder.encode(csKey.trim()));

				q.append("=");

				q.append(URLEncoder.encode(csValue));

				break;
			default:
				sb.append(ch);
				continue;
			}
			// Reached after each break, so the next pair starts with an empty key.
			csKey = "";
		}

		CGSProxyResultSet rs = new CGSProxyResultSet();

		final ByteArrayBuffer baData = cgsProxyConnection.downloadData(cgsProxyConnection.getUrlAddress(),
				q.toString());

		// A null download leaves rs empty, because setData returns at once for null.
		rs.setData(baData);

		// With caching on, a failed download falls back to the stored response and a successful
		// one overwrites it; without a cached file the empty rs is returned.
		if (cgsProxyConnection.isOfflineCacheEnabled()) {
			if (baData == null) {
				final CGSProxyResultSet rsCached = getCachedResult(sql);

				if (rsCached != null) {
					return rsCached;
				}
			} else {
				try {
					byteArrayBufferToFile(baData, getCacheFilePath(sql));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rs;
	}

	@Override
	public int executeUpdate(final String sentence) {

		return 0;
	}

	@Override
	public Object executeInsert(final String sql) {
		return execute(sql);
	}

	@Override
	public Object execute(final SqlParser oParser) {
		return execute(oParser.RegenerateSql());
	}

	@Override
	public int cancelProcess(final int processType) {
		return 0;
	}

	private String getCacheFilePath(final String csSql) {
		// The endpoint address is mixed in so the same SQL sent to different servers gets
		// different files, and a negative hash is multiplied by -1 before it becomes the file
		// name.
		final int nCacheKey = (cgsProxyConnection.getUrlAddress() + ":" + csSql).hashCode();
		final String csCacheKey = String.valueOf(nCacheKey < 0 ? nCacheKey * -1 : nCacheKey);
		return Environment.getExternalStorageDirectory() + "/xone/cache/" + csCacheKey;
	}

	private CGSProxyResultSet getCachedResult(final String sql) throws SQLException, ParserConfigurationException,
			com.pelvera.db.commons.SQLException {
		// Cached bytes go through the same setData parsing as a live response.
		final ByteArrayBuffer baData = fileToByteArrayBuffer(getCacheFilePath(sql));

		if (baData != null) {
			final CGSProxyResultSet rsTmp = new CGSProxyResultSet();

			rsTmp.setData(baData);

			return rsTmp;
		} else {
			return null;
		}
	}

	public static void byteArrayBufferToFile(final xone.utils.ByteArrayBuffer oBuffer, final String csFileName)
			throws IOException {
		if (oBuffer == null) {
			return;
		}

		byteArrayToFile(oBuffer.toByteArray(), csFileName);
	}

	public static void byteArrayToFile(final byte[] data, final String csFileName) throws IOException {
		if (TextUtils.isEmpty(csFileName)) {
			return;
		}

		File tgtFile = new File(csFileName);

		// Parent directories are created first so that writing into a new cache directory
		// succeeds.
		tgtFile.getParentFile().mkdirs();
		tgtFile.createNewFile();

		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(csFileName);
			bos = new BufferedOutputStream(fos);

			bos.write(data);
			bos.flush();
		} finally {
			// Both streams are closed whether or not the write fails.
			Utils.closeSafely(bos, fos);
		}
	}

	private static ByteArrayBuffer fileToByteArrayBuffer(final String csFileName) {
		if (TextUtils.isEmpty(csFileName)) {
			return null;
		}

		final File tgtFile = new File(csFileName);

		if (!tgtFile.exists() || !tgtFile.isFile()) {
			return null;
		}

		BufferedInputStream br = null;
		FileInputStream fr = null;
		try {
			fr = new FileInputStream(tgtFile);

			br = new BufferedInputStream(fr);

			// The array is sized from the length the channel reports and filled by a single read
			// call.
			final int nSize = (int) fr.getChannel().size();
			final byte[] arData = new byte[nSize];

			br.read(arData);

			final ByteArrayBuffer baResult = new ByteArrayBuffer(nSize);

			baResult.append(arData, 0, nSize);

			return baResult;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeSafely(br, fr);
		}

		return null;

	}
}
