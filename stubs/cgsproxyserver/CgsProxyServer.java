/*
 * Stand-in for the CGS proxy server: not the vendor's code. Written from the client
 * (com.jaltemex.db.impl.http.CGSProxyStatement / CGSProxyResultSet): the client sends the WHERE
 * clause of a query as key=value pairs (GET query string or form-encoded POST body) to the URL of
 * the connection's "data source"; the reply is XML, one R element a row, one F element a field
 * (N name, V value, T type: N integer, N2 decimal, NC boolean, T text); an error is a nak element
 * with a dsc text.
 */
package cgsproxyserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sqlstore.StandInHttpServer;

/**
 * Serves in-memory tables at /<table>: every pair received must name a column of the table and
 * keeps the rows whose value (as text) equals it.
 */
public class CgsProxyServer extends StandInHttpServer {
	private final Map<String, List<Map<String, Object>>> tables = new ConcurrentHashMap<>();

	/** Adds a row to a table (made on first use); column order is kept. */
	public void addRow(String table, Object... namesAndValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			row.put((String) namesAndValues[i], namesAndValues[i + 1]);
		tables.computeIfAbsent(table.toLowerCase(), k -> new ArrayList<>()).add(row);
	}

	public CgsProxyServer() {
		super("text/xml; charset=utf-8");
	}

	@Override
	protected int answer(HttpExchange ex, StringBuilder out) throws IOException {
		String table = ex.getRequestURI().getPath().replaceAll("^/+", "").toLowerCase();
		String query = "POST".equalsIgnoreCase(ex.getRequestMethod())
				? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)
				: ex.getRequestURI().getRawQuery();
		List<Map<String, Object>> rows = tables.get(table);
		if (rows == null)
			return reply(out, "<RS><nak><dsc>Unknown table " + esc(table) + "</dsc></nak></RS>");
		Map<String, String> filter = parsePairs(query);
		StringBuilder sb = new StringBuilder("<RS>");
		for (Map<String, Object> row : rows) {
			boolean keep = true;
			for (Map.Entry<String, String> f : filter.entrySet()) {
				String col = findColumn(row, f.getKey());
				if (col == null)
					return reply(out, "<RS><nak><dsc>Unknown column " + esc(f.getKey()) + "</dsc></nak></RS>");
				keep &= f.getValue().equals(String.valueOf(row.get(col)));
			}
			if (!keep)
				continue;
			sb.append("<R>");
			for (Map.Entry<String, Object> e : row.entrySet())
				sb.append("<F N=\"").append(esc(e.getKey())).append("\" V=\"").append(esc(String.valueOf(e.getValue())))
						.append("\" T=\"").append(type(e.getValue())).append("\"/>");
			sb.append("</R>");
		}
		return reply(out, sb.append("</RS>").toString());
	}

	private static String findColumn(Map<String, Object> row, String name) {
		for (String col : row.keySet())
			if (col.equalsIgnoreCase(name))
				return col;
		return null;
	}

	private static String type(Object v) {
		if (v instanceof Boolean)
			return "NC";
		if (v instanceof Integer || v instanceof Long)
			return "N";
		if (v instanceof Number)
			return "N2";
		return "T";
	}

	private static Map<String, String> parsePairs(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		if (query == null || query.isEmpty())
			return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static int reply(StringBuilder out, String body) {
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(body);
		return 200;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
