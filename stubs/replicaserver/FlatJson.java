/*
 * Stand-in for the replication server: not the vendor's code. The smallest JSON support the broker
 * messages of the client need (com.pelvera.replicator.messages): one object of strings, numbers,
 * booleans and nulls.
 */
package replicaserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class FlatJson {
	private FlatJson() {
	}

	/**
	 * Reads one JSON object. Nested objects and arrays are kept as their JSON text.
	 */
	static LinkedHashMap<String, Object> parse(String sJson) throws IOException {
		int[] pos = {0};
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		skipBlanks(sJson, pos);
		expect(sJson, pos, '{');
		skipBlanks(sJson, pos);
		if (peek(sJson, pos) == '}') {
			pos[0]++;
			return map;
		}
		while (true) {
			skipBlanks(sJson, pos);
			String sKey = readString(sJson, pos);
			skipBlanks(sJson, pos);
			expect(sJson, pos, ':');
			skipBlanks(sJson, pos);
			map.put(sKey, readValue(sJson, pos));
			skipBlanks(sJson, pos);
			char c = peek(sJson, pos);
			pos[0]++;
			if (c == '}')
				return map;
			if (c != ',')
				throw new IOException("JSON: ',' or '}' expected at " + (pos[0] - 1));
		}
	}

	private static Object readValue(String s, int[] pos) throws IOException {
		char c = peek(s, pos);
		if (c == '"')
			return readString(s, pos);
		if (c == '{' || c == '[')
			return readNested(s, pos);
		int nStart = pos[0];
		while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0)
			pos[0]++;
		String sWord = s.substring(nStart, pos[0]);
		switch (sWord) {
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			case "null":
				return null;
			default:
				try {
					if (sWord.contains(".") || sWord.contains("e") || sWord.contains("E"))
						return Double.parseDouble(sWord);
					return Long.parseLong(sWord);
				} catch (NumberFormatException e) {
					throw new IOException("JSON: wrong value " + sWord);
				}
		}
	}

	private static String readNested(String s, int[] pos) throws IOException {
		int nStart = pos[0];
		int nDepth = 0;
		boolean bString = false;
		for (; pos[0] < s.length(); pos[0]++) {
			char c = s.charAt(pos[0]);
			if (bString) {
				if (c == '\\')
					pos[0]++;
				else if (c == '"')
					bString = false;
			} else if (c == '"') {
				bString = true;
			} else if (c == '{' || c == '[') {
				nDepth++;
			} else if (c == '}' || c == ']') {
				if (--nDepth == 0) {
					pos[0]++;
					return s.substring(nStart, pos[0]);
				}
			}
		}
		throw new IOException("JSON: unterminated value");
	}

	private static String readString(String s, int[] pos) throws IOException {
		expect(s, pos, '"');
		StringBuilder sb = new StringBuilder();
		while (pos[0] < s.length()) {
			char c = s.charAt(pos[0]++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			if (pos[0] >= s.length())
				break;
			char e = s.charAt(pos[0]++);
			switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (pos[0] + 4 > s.length())
						throw new IOException("JSON: wrong escape");
					sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
					pos[0] += 4;
					break;
				default: sb.append(e); break;
			}
		}
		throw new IOException("JSON: unterminated string");
	}

	private static char peek(String s, int[] pos) throws IOException {
		if (pos[0] >= s.length())
			throw new IOException("JSON: unexpected end");
		return s.charAt(pos[0]);
	}

	private static void expect(String s, int[] pos, char c) throws IOException {
		if (peek(s, pos) != c)
			throw new IOException("JSON: '" + c + "' expected at " + pos[0]);
		pos[0]++;
	}

	private static void skipBlanks(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
			pos[0]++;
	}

	static String write(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (sb.length() > 1)
				sb.append(',');
			writeString(sb, entry.getKey());
			sb.append(':');
			Object value = entry.getValue();
			if (value == null)
				sb.append("null");
			else if (value instanceof Boolean || value instanceof Number)
				sb.append(value);
			else
				writeString(sb, value.toString());
		}
		return sb.append('}').toString();
	}

	private static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		sb.append('"');
	}
}
