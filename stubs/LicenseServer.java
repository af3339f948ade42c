// Stand-in for the licence server: it refuses every request (status "invalid order key") and never issues a licence.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Run as <code>java stubs/LicenseServer.java PORT</code>; answers every request with a SOAP reply whose
 * <code>value</code> is the Base64 of a failure tag and whose <code>auth</code> is empty.
 */
public class LicenseServer {

	/**
	 * Ordinal of the licence error INVALID_KEY ("invalid order key").
	 */
	private static final int STATUS = 1;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String value = Base64.getEncoder().encodeToString(
				("<license>\n  <status>" + STATUS + "</status>\n</license>").getBytes(StandardCharsets.UTF_8));
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<soap:Body>\n"
				+ "<getLicenseResponse xmlns=\"http://license.vendor.example/Licenses\">\n"
				+ "<value>" + value + "</value>\n<auth></auth>\n"
				+ "</getLicenseResponse>\n</soap:Body>\n</soap:Envelope>\n").getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		System.out.println("Licence server stand-in listening on http://127.0.0.1:" + port + "/");
	}
}
