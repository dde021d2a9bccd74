/*
 * Stand-in store for the stand-in data servers (stubs/jsondataserver, stubs/xmlrpcserver,
 * stubs/soapserver): not the vendor's code. In-memory tables that run the plain SQL those
 * servers receive: SELECT (columns or *, WHERE with AND, ORDER BY), INSERT, UPDATE, DELETE.
 * A value written ? is bound to the next of the given parameters.
 */
package sqlstore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlTableStore {
	/** An error the SQL causes (unknown table or column, bad syntax). */
	public static class SqlError extends Exception {
		public SqlError(String message) {
			super(message);
		}
	}

	/** Rows of a SELECT, or the count of an INSERT, UPDATE or DELETE (rows is then null). */
	public static class Result {
		public final List<String> columns;
		public final List<Map<String, Object>> rows;
		public final int affected;
		public final long lastId;

		Result(List<String> columns, List<Map<String, Object>> rows, int affected, long lastId) {
			this.columns = columns;
			this.rows = rows;
			this.affected = affected;
			this.lastId = lastId;
		}
	}

	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z0-9_.]*|<>|!=|<=|>=|[=<>(),*?])");
	private final Map<String, List<String>> columns = new LinkedHashMap<>();
	private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();

	public synchronized void createTable(String table, String... cols) {
		columns.put(table.toLowerCase(Locale.ROOT), new ArrayList<>(List.of(cols)));
		tables.put(table.toLowerCase(Locale.ROOT), new ArrayList<>());
	}

	public synchronized Result execute(String sql, Object... params) throws SqlError {
		List<String> t = tokens(sql);
		Cursor c = new Cursor(t, params);
		String verb = c.next().toUpperCase(Locale.ROOT);
		switch (verb) {
			case "SELECT": return select(c);
			case "INSERT": return insert(c);
			case "UPDATE": return update(c);
			case "DELETE": return delete(c);
			default: throw new SqlError("syntax error near " + verb);
		}
	}

	private Result select(Cursor c) throws SqlError {
		List<String> wanted = new ArrayList<>();
		do {
			wanted.add(c.next());
		} while (c.accept(","));
		c.expect("FROM");
		String table = c.next();
		List<String> cols = cols(table);
		List<Map<String, Object>> src = where(c, table);
		List<String> out = new ArrayList<>();
		for (String w : wanted)
			if (w.equals("*"))
				out.addAll(cols);
			else
				out.add(col(cols, w));
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> r : src) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (String o : out)
				row.put(o, r.get(o));
			rows.add(row);
		}
		if (c.accept("ORDER")) {
			c.expect("BY");
			String key = col(cols, c.next());
			Comparator<Map<String, Object>> cmp = (a, b) -> compare(a.get(key), b.get(key));
			if (c.accept("DESC"))
				cmp = cmp.reversed();
			else
				c.accept("ASC");
			rows.sort(cmp);
		}
		c.end();
		return new Result(out, rows, rows.size(), -1);
	}

	private Result insert(Cursor c) throws SqlError {
		c.expect("INTO");
		String table = c.next();
		List<String> cols = cols(table);
		List<String> names = new ArrayList<>();
		c.expect("(");
		do {
			names.add(col(cols, c.next()));
		} while (c.accept(","));
		c.expect(")");
		c.expect("VALUES");
		c.expect("(");
		Map<String, Object> row = new LinkedHashMap<>();
		for (String col : cols)
			row.put(col, null);
		int i = 0;
		do {
			if (i >= names.size())
				throw new SqlError("more values than columns");
			row.put(names.get(i++), c.value());
		} while (c.accept(","));
		c.expect(")");
		c.end();
		long id = -1;
		String idCol = cols.stream().filter(x -> x.equalsIgnoreCase("ID")).findFirst().orElse(null);
		if (idCol != null && row.get(idCol) == null) {
			id = 0;
			for (Map<String, Object> r : tables.get(key(table)))
				id = Math.max(id, ((Number) r.get(idCol)).longValue());
			row.put(idCol, ++id);
		}
		tables.get(key(table)).add(row);
		return new Result(null, null, 1, id);
	}

	private Result update(Cursor c) throws SqlError {
		String table = c.next();
		List<String> cols = cols(table);
		c.expect("SET");
		Map<String, Object> set = new LinkedHashMap<>();
		do {
			String name = col(cols, c.next());
			c.expect("=");
			set.put(name, c.value());
		} while (c.accept(","));
		List<Map<String, Object>> rows = where(c, table);
		c.end();
		for (Map<String, Object> r : rows)
			r.putAll(set);
		return new Result(null, null, rows.size(), -1);
	}

	private Result delete(Cursor c) throws SqlError {
		c.expect("FROM");
		String table = c.next();
		List<Map<String, Object>> rows = where(c, table);
		c.end();
		tables.get(key(table)).removeAll(rows);
		return new Result(null, null, rows.size(), -1);
	}

	/** The rows matching an optional WHERE of "col op value" terms joined by AND. */
	private List<Map<String, Object>> where(Cursor c, String table) throws SqlError {
		List<String> cols = cols(table);
		List<Map<String, Object>> rows = new ArrayList<>(tables.get(key(table)));
		if (!c.accept("WHERE"))
			return rows;
		do {
			while (c.accept("("));
			String name = col(cols, c.next());
			String op = c.next();
			Object v = c.value();
			while (c.accept(")"));
			rows.removeIf(r -> !test(r.get(name), op, v));
		} while (c.accept("AND"));
		return rows;
	}

	private static boolean test(Object a, String op, Object b) {
		if (a == null || b == null)
			return false;
		int cmp = compare(a, b);
		switch (op) {
			case "=": return cmp == 0;
			case "<>": case "!=": return cmp != 0;
			case "<": return cmp < 0;
			case ">": return cmp > 0;
			case "<=": return cmp <= 0;
			case ">=": return cmp >= 0;
			default: return false;
		}
	}

	private static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static Object value(String tok) throws SqlError {
		if (tok.startsWith("'"))
			return tok.substring(1, tok.length() - 1).replace("''", "'");
		if (tok.equalsIgnoreCase("NULL"))
			return null;
		if (tok.matches("-?\\d+"))
			return Long.parseLong(tok);
		if (tok.matches("-?\\d+\\.\\d+"))
			return Double.parseDouble(tok);
		throw new SqlError("bad value " + tok);
	}

	private List<String> cols(String table) throws SqlError {
		List<String> cols = columns.get(key(table));
		if (cols == null)
			throw new SqlError("no such table: " + table);
		return cols;
	}

	private static String col(List<String> cols, String name) throws SqlError {
		String plain = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name;
		for (String c : cols)
			if (c.equalsIgnoreCase(plain))
				return c;
		throw new SqlError("no such column: " + name);
	}

	private static String key(String table) {
		return table.toLowerCase(Locale.ROOT);
	}

	private static List<String> tokens(String sql) throws SqlError {
		List<String> out = new ArrayList<>();
		String s = sql.trim().replaceAll(";\\s*$", "");
		Matcher m = TOKEN.matcher(s);
		int pos = 0;
		while (pos < s.length()) {
			if (!m.find(pos) || m.start() != pos)
				throw new SqlError("syntax error at " + s.substring(pos));
			out.add(m.group(1));
			pos = m.end();
		}
		if (out.isEmpty())
			throw new SqlError("empty sentence");
		return out;
	}

	private static final class Cursor {
		private final List<String> t;
		private final Object[] params;
		private int i;
		private int p;

		Cursor(List<String> t, Object[] params) {
			this.t = t;
			this.params = params;
		}

		/** The next literal, or for ? the next parameter. */
		Object value() throws SqlError {
			String tok = next();
			if (!tok.equals("?"))
				return SqlTableStore.value(tok);
			if (p >= params.length)
				throw new SqlError("no value for ?");
			return params[p++];
		}

		String next() throws SqlError {
			if (i >= t.size())
				throw new SqlError("unexpected end of sentence");
			return t.get(i++);
		}

		boolean accept(String word) {
			if (i < t.size() && t.get(i).equalsIgnoreCase(word)) {
				i++;
				return true;
			}
			return false;
		}

		void expect(String word) throws SqlError {
			if (!accept(word))
				throw new SqlError("syntax error: " + word + " expected");
		}

		void end() throws SqlError {
			if (i < t.size())
				throw new SqlError("syntax error near " + t.get(i));
		}
	}
}
