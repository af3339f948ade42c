package de.evbenia.persistence.process.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Minimal SOAP 1.1 client: builds the envelope of a {@link SoapElement} and posts it over HTTP.
 */
public class SoapService {

	private static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * @return the SOAP envelope whose body holds the operation <code>function</code> (in the element's
	 *         namespace) containing the element <code>name</code> with one child per value
	 */
	public static String marshal(SoapElement element) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<soap:Envelope xmlns:soap=\"").append(ENVELOPE_NS).append("\">\n<soap:Body>\n");
		sb.append("<").append(element.function).append(" xmlns=\"").append(escape(element.namespace)).append("\">\n");
		sb.append("<").append(element.name).append(">\n");
		for (Map.Entry<String, String> value : element.values.entrySet()) {
			sb.append("<").append(value.getKey()).append(">").append(escape(value.getValue()));
			sb.append("</").append(value.getKey()).append(">\n");
		}
		sb.append("</").append(element.name).append(">\n</").append(element.function).append(">\n");
		return sb.append("</soap:Body>\n</soap:Envelope>\n").toString();
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Posts the request to the system property <code>evbenia.soapUrl</code> if set, else to the request's
	 * namespace.
	 * 
	 * @return the reply: namespace and function/name of the first element in the body, one value per leaf
	 *         element below it (local name -> text)
	 * @throws IOException on connection problems, a non-2xx status or an unreadable reply
	 */
	public static SoapElement sendSoap(SoapElement request) throws IOException {
		byte[] body = marshal(request).getBytes(StandardCharsets.UTF_8);
		HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("evbenia.soapUrl", request.namespace))
				.openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		con.setRequestProperty("SOAPAction", "\"" + request.namespace + "/" + request.function + "\"");
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		int code = con.getResponseCode();
		if ((code < 200) || (code > 299)) {
			throw new IOException("SOAP request failed: HTTP " + code + " " + con.getResponseMessage());
		}
		try (InputStream in = con.getInputStream()) {
			return parse(in);
		}
	}

	private static SoapElement parse(InputStream in) throws IOException {
		Node op;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			op = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENVELOPE_NS, "Body").item(0);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("unreadable SOAP reply", e);
		}
		// the first element inside the body
		op = (op != null) ? op.getFirstChild() : null;
		while ((op != null) && !(op instanceof Element)) {
			op = op.getNextSibling();
		}
		if (op == null) {
			throw new IOException("SOAP reply without body content");
		}
		SoapElement result = new SoapElement(op.getNamespaceURI(), op.getLocalName());
		result.function = op.getLocalName();
		NodeList all = ((Element) op).getElementsByTagNameNS("*", "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element leaf = (Element) all.item(i);
			if (leaf.getElementsByTagNameNS("*", "*").getLength() == 0) {
				result.setValue(leaf.getLocalName(), leaf.getTextContent());
			}
		}
		return result;
	}
}
