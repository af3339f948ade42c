package de.evbenia.persistence.process.http;

import de.evbenia.persistence.entities.Host;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.entities.http.BufferingInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * HTTP access with the Basic credentials and the proxy of a {@link Host}.
 */
public class AuthorizingHttpClient {

	/** whether a proxy is used at all */
	public static boolean useProxy;
	/** whether the system proxy selector is asked when neither the host nor the default proxy is set */
	public static boolean selectProxy;

	private static Proxy defaultProxy;

	/**
	 * Sets the default proxy, given as "host:port" or "http://host:port".
	 */
	public static void setProxy(String proxy) {
		defaultProxy = toProxy(proxy);
	}

	private static Proxy toProxy(String authority) {
		String a = authority.replaceFirst("^\\w+://", "").replaceFirst("/$", "");
		int pos = a.lastIndexOf(':');
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(a.substring(0, pos), Integer.parseInt(a.substring(pos + 1))));
	}

	/**
	 * @return the whole response body of a GET
	 * @throws FileNotFoundException on 404
	 * @throws NoConnectionException when the server cannot be reached
	 */
	public static BufferingInputStream get(URL url, Host host) throws IOException {
		HttpURLConnection con = connect(url, host, "GET");
		try (InputStream in = con.getInputStream()) {
			return new BufferingInputStream(in.readAllBytes());
		}
	}

	/**
	 * @return the Last-Modified time of a HEAD request, 0 when not sent
	 * @throws FileNotFoundException on 404
	 * @throws NoConnectionException when the server cannot be reached
	 */
	public static long head(URL url, Host host) throws IOException {
		return connect(url, host, "HEAD").getLastModified();
	}

	private static HttpURLConnection connect(URL url, Host host, String method) throws IOException {
		Auth proxyAuth = useProxy ? host.proxy : null;
		Proxy proxy = Proxy.NO_PROXY;
		try {
			if (proxyAuth != null) {
				proxy = toProxy(proxyAuth.getAuthority());
			} else if (useProxy && defaultProxy != null) {
				proxy = defaultProxy;
			} else if (useProxy && selectProxy) {
				proxy = ProxySelector.getDefault().select(url.toURI()).get(0);
			}
			HttpURLConnection con = (HttpURLConnection) url.openConnection(proxy);
			con.setRequestMethod(method);
			if (host.auth != null && host.auth.getEncrypted() != null) {
				con.setRequestProperty("Authorization", "Basic " + host.auth.getEncrypted());
			}
			if (proxyAuth != null && proxyAuth.getEncrypted() != null) {
				con.setRequestProperty("Proxy-Authorization", "Basic " + proxyAuth.getEncrypted());
			}
			int status = con.getResponseCode();
			if (host.auth != null && host.auth.isTested() != (status != 401)) {
				host.auth.setTested(status != 401);
				host.changed = true;
			}
			if (status == 404) {
				throw new FileNotFoundException(url.toString());
			}
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			return con;
		} catch (ConnectException | NoRouteToHostException | UnknownHostException | SocketTimeoutException e) {
			throw new NoConnectionException(url.toString(), e);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}
}
