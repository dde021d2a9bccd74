/*
 * Stand-in for an XML-RPC data server: not the vendor's code. Written from the client
 * (com.pelvera.db.impl.xmlrpc.XMLRPCStatement): a query calls the method named by its table with
 * the WHERE values in order; a write calls the method named by its table with the values of its
 * ##0##, ##1##... fields. Requests are XML-RPC methodCall documents POSTed to the data source;
 * replies are methodResponse documents (a fault with faultCode and faultString on error).
 * The methods are registered by the caller and do their work on a local store.
 */
package xmlrpcserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import sqlstore.StandInHttpServer;

public class XmlRpcServer extends StandInHttpServer {
	/** A remote method: gets the call's parameters, returns the value to send back. */
	public interface Method {
		Object call(List<Object> params) throws Exception;
	}

	private final Map<String, Method> methods = new ConcurrentHashMap<>();

	public void register(String name, Method method) {
		methods.put(name.toLowerCase(), method);
	}

	public XmlRpcServer() {
		super("text/xml; charset=utf-8");
	}

	@Override
	protected int answer(HttpExchange ex, StringBuilder out) {
		String reply;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			String name = text(child(doc.getDocumentElement(), "methodName"));
			List<Object> params = new ArrayList<>();
			Element ps = child(doc.getDocumentElement(), "params");
			if (ps != null)
				for (Element p : children(ps, "param"))
					params.add(read(child(p, "value")));
			Method m = methods.get(name.toLowerCase());
			if (m == null)
				throw new IllegalArgumentException("Unknown method " + name);
			StringBuilder sb = new StringBuilder("<methodResponse><params><param>");
			write(sb, m.call(params));
			reply = sb.append("</param></params></methodResponse>").toString();
		} catch (Exception e) {
			Map<String, Object> fault = new LinkedHashMap<>();
			fault.put("faultCode", 1);
			fault.put("faultString", String.valueOf(e.getMessage()));
			StringBuilder sb = new StringBuilder("<methodResponse><fault>");
			write(sb, fault);
			reply = sb.append("</fault></methodResponse>").toString();
		}
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(reply);
		return 200;
	}

	private static Object read(Element value) {
		Element typed = null;
		for (Node n = value.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				typed = (Element) n;
		if (typed == null)
			return value.getTextContent();
		String t = typed.getTagName();
		switch (t) {
			case "i4": case "int": return Integer.parseInt(text(typed).trim());
			case "i8": return Long.parseLong(text(typed).trim());
			case "double": return Double.parseDouble(text(typed).trim());
			case "boolean": return "1".equals(text(typed).trim());
			case "nil": return null;
			case "array": {
				List<Object> list = new ArrayList<>();
				for (Element v : children(child(typed, "data"), "value"))
					list.add(read(v));
				return list;
			}
			case "struct": {
				Map<String, Object> map = new LinkedHashMap<>();
				for (Element m : children(typed, "member"))
					map.put(text(child(m, "name")), read(child(m, "value")));
				return map;
			}
			default: return text(typed);
		}
	}

	private static void write(StringBuilder sb, Object v) {
		sb.append("<value>");
		if (v == null)
			sb.append("<nil/>");
		else if (v instanceof Integer || v instanceof Short)
			sb.append("<i4>").append(v).append("</i4>");
		else if (v instanceof Long)
			sb.append("<i8>").append(v).append("</i8>");
		else if (v instanceof Number)
			sb.append("<double>").append(v).append("</double>");
		else if (v instanceof Boolean)
			sb.append("<boolean>").append((Boolean) v ? 1 : 0).append("</boolean>");
		else if (v instanceof Map) {
			sb.append("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append("<member><name>").append(esc(String.valueOf(e.getKey()))).append("</name>");
				write(sb, e.getValue());
				sb.append("</member>");
			}
			sb.append("</struct>");
		} else if (v instanceof List) {
			sb.append("<array><data>");
			for (Object o : (List<?>) v)
				write(sb, o);
			sb.append("</data></array>");
		} else
			sb.append("<string>").append(esc(v.toString())).append("</string>");
		sb.append("</value>");
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && ((Element) n).getTagName().equals(name))
					list.add((Element) n);
		return list;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
