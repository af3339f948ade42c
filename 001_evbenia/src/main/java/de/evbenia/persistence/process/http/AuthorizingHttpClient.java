package de.evbenia.persistence.process.http;

import de.evbenia.persistence.entities.Host;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.entities.http.BufferingInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.HttpTimeoutException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP and WebDAV access with the Basic credentials and the proxy of a {@link Host}.
 */
public class AuthorizingHttpClient {

	/** whether a proxy is used at all */
	public static boolean useProxy;
	/** whether the system proxy selector is asked when neither the host nor the default proxy is set */
	public static boolean selectProxy;

	private static InetSocketAddress defaultProxy;

	/** the clients by their proxy (address or selector), as each client keeps threads of its own */
	private static final Map<Object, HttpClient> clients = new ConcurrentHashMap<>();

	/**
	 * Sets the default proxy, given as "host:port" or "http://host:port".
	 */
	public static void setProxy(String proxy) {
		defaultProxy = toProxy(proxy);
	}

	private static InetSocketAddress toProxy(String authority) {
		String a = authority.replaceFirst("^\\w+://", "").replaceFirst("/$", "");
		int pos = a.lastIndexOf(':');
		return new InetSocketAddress(a.substring(0, pos), Integer.parseInt(a.substring(pos + 1)));
	}

	/**
	 * @return the whole response body of a GET
	 * @throws FileNotFoundException on 404
	 * @throws NoConnectionException when the server cannot be reached
	 */
	public static BufferingInputStream get(URL url, Host host) throws IOException {
		return new BufferingInputStream(send(url, host, "GET", null).body());
	}

	/**
	 * @return the Last-Modified time of a HEAD request, 0 when not sent
	 * @throws FileNotFoundException on 404
	 * @throws NoConnectionException when the server cannot be reached
	 */
	public static long head(URL url, Host host) throws IOException {
		return send(url, host, "HEAD", null).headers().firstValue("Last-Modified").map(AuthorizingHttpClient::parseDate).orElse(0L);
	}

	/**
	 * @return the time of an HTTP date, as in Last-Modified or WebDAV's getlastmodified; 0 when unreadable
	 */
	public static long parseDate(String date) {
		try {
			return ZonedDateTime.parse(date.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			return 0;
		}
	}

	/**
	 * Sends any request, the WebDAV ones (PUT, DELETE, MKCOL, PROPFIND, MOVE) included.
	 * 
	 * @param body the request body, or null for none
	 * @param headers further header names and values, alternating
	 * @return the response with its whole body
	 * @throws FileNotFoundException on 404
	 * @throws NoConnectionException when the server cannot be reached
	 * @throws IOException on any other status than 2xx
	 */
	public static HttpResponse<byte[]> send(URL url, Host host, String method, byte[] body, String... headers) throws IOException {
		Auth proxyAuth = useProxy ? host.proxy : null;
		Object proxy = HttpClient.Builder.NO_PROXY;
		try {
			if (proxyAuth != null) {
				proxy = toProxy(proxyAuth.getAuthority());
			} else if (useProxy && defaultProxy != null) {
				proxy = defaultProxy;
			} else if (useProxy && selectProxy) {
				proxy = ProxySelector.getDefault();
			}
			HttpRequest.Builder request = HttpRequest.newBuilder(url.toURI())
					.method(method, body != null ? BodyPublishers.ofByteArray(body) : BodyPublishers.noBody());
			if (headers.length > 0) {
				request.headers(headers);
			}
			if (host.auth != null && host.auth.getEncrypted() != null) {
				request.header("Authorization", "Basic " + host.auth.getEncrypted());
			}
			if (proxyAuth != null && proxyAuth.getEncrypted() != null) {
				request.header("Proxy-Authorization", "Basic " + proxyAuth.getEncrypted());
			}
			HttpClient client = clients.computeIfAbsent(proxy, p -> HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
					.followRedirects(HttpClient.Redirect.NORMAL)
					.proxy(p instanceof InetSocketAddress ? ProxySelector.of((InetSocketAddress) p) : (ProxySelector) p).build());
			// join() is not cut short by an interrupt and leaves the thread's interrupted state as it is
			HttpResponse<byte[]> response;
			try {
				response = client.sendAsync(request.build(), BodyHandlers.ofByteArray()).join();
			} catch (CompletionException e) {
				throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
			}
			int status = response.statusCode();
			if (host.auth != null && host.auth.isTested() != (status != 401)) {
				host.auth.setTested(status != 401);
				host.changed = true;
			}
			if (status == 404) {
				throw new FileNotFoundException(url.toString());
			}
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " for " + method + " " + url);
			}
			return response;
		} catch (ConnectException | NoRouteToHostException | UnknownHostException | HttpTimeoutException e) {
			throw new NoConnectionException(url.toString(), e);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}
}
