/*
 * Stand-in for a SOAP data service: not the vendor's code. Written from the client
 * (com.pelvera.db.soa.SOAStatement / KsoaThread / SOAResultSet): a query POSTs a SOAP 1.2
 * envelope whose body element is named by the query's table and holds one child element per
 * equality of its WHERE clause; the reply's body element holds one child element per row, each
 * with one child element per column. Errors are SOAP 1.2 faults (status 500). The operations are
 * registered by the caller and do their work on a local store.
 */
package soapserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import sqlstore.StandInHttpServer;

public class SoapServer extends StandInHttpServer {
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	/** An operation: gets the request's child elements by name, returns the rows to send back. */
	public interface Operation {
		List<Map<String, Object>> call(Map<String, String> params) throws Exception;
	}

	private final Map<String, Operation> operations = new ConcurrentHashMap<>();

	public void register(String name, Operation operation) {
		operations.put(name.toLowerCase(), operation);
	}

	public SoapServer() {
		super("application/soap+xml; charset=utf-8");
	}

	@Override
	protected int answer(HttpExchange ex, StringBuilder out) {
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
			Element call = firstElement(firstElement(doc.getDocumentElement(), "Body"), null);
			if (call == null)
				throw new IllegalArgumentException("Empty SOAP body");
			Map<String, String> params = new LinkedHashMap<>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					params.put(n.getLocalName(), n.getTextContent());
			Operation op = operations.get(call.getLocalName().toLowerCase());
			if (op == null)
				throw new IllegalArgumentException("Unknown operation " + call.getLocalName());
			StringBuilder sb = new StringBuilder("<m:").append(call.getLocalName()).append("Response xmlns:m=\"")
					.append(esc(String.valueOf(call.getNamespaceURI()))).append("\">");
			for (Map<String, Object> row : op.call(params)) {
				sb.append("<m:item>");
				for (Map.Entry<String, Object> e : row.entrySet()) {
					if (e.getValue() == null)
						sb.append("<m:").append(e.getKey()).append(" xsi:nil=\"true\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"/>");
					else
						sb.append("<m:").append(e.getKey()).append('>').append(esc(e.getValue().toString())).append("</m:").append(e.getKey()).append('>');
				}
				sb.append("</m:item>");
			}
			body = sb.append("</m:").append(call.getLocalName()).append("Response>").toString();
		} catch (Exception e) {
			status = 500;
			body = "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
					+ esc(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason></soap:Fault>";
		}
		out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>")
				.append(body).append("</soap:Body></soap:Envelope>");
		return status;
	}

	private static Element firstElement(Element parent, String localName) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
