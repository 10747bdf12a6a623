package moscow.business.school;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import moscow.business.school.adapters.CookieManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * One blocking HTTP request to the API, run from a background thread. The method given to the
 * constructor is METHOD_GET (1) or METHOD_POST (2); only POST sends the body parameters, as a
 * UTF-8 url-encoded form. Cookies are read from and written back to the app's CookieManager.
 */
public class BaseRequest {

	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;

	/**
	 * Milliseconds, so 15 s, used for both connecting and reading.
	 */
	private static final int TIMEOUT = 15000;

	protected Context _context;
	protected int _method;
	protected List<BasicHeader> _headers = new ArrayList<BasicHeader>();
	protected List<NameValuePair> _bodyParameters = new ArrayList<NameValuePair>();

	public BaseRequest(Context context, int method) {
		_context = context;
		_method = method;
	}

	/**
	 * https through the platform's own TLS sockets, so that the connection does not depend on which
	 * copy of Apache's SSLSocketFactory the runtime carries.
	 */
	static class TlsSocketFactory implements SchemeLayeredSocketFactory {
		@Override
		public Socket createSocket(HttpParams params) {
			// Left unconnected. connectSocket connects it and then layers TLS over it.
			return new Socket();
		}

		@Override
		public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params) throws IOException {
			// This factory ignores params, so the 15 s connect and read limits are applied
			// directly here.
			socket.connect(remote, TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			// getHostString gives the name without a reverse lookup. TLS needs that name for SNI
			// and the certificate name check.
			return createLayeredSocket(socket, remote.getHostString(), remote.getPort(), params);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String host, int port, HttpParams params) throws IOException {
			// autoClose true: closing the TLS socket also closes the plain socket under it.
			SSLSocket tls = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
			SSLParameters checks = tls.getSSLParameters();
			// Without this, the platform's SSLSocket checks only the certificate chain, not that
			// the certificate names the host.
			checks.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(checks);
			// Handshaking here makes certificate and name failures surface as an IOException while
			// connecting, before any request bytes are sent.
			tls.startHandshake();
			return tls;
		}

		@Override
		public boolean isSecure(Socket socket) {
			// HttpClient treats every connection from this factory as secure.
			return true;
		}
	}

	public void addHeader(String name, String value) {
		_headers.add(new BasicHeader(name, value));
	}

	public void addBodyParameter(String name, String value) {
		_bodyParameters.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Sends the request and returns the response body whatever the status code (the API reports
	 * form errors in the body), or null when the response has no body. Network errors are thrown.
	 */
	public String start(String url) throws Exception {
		HttpRequestBase request;
		if (_method == METHOD_POST) {
			HttpPost post = new HttpPost(url);
			// Without the charset, UrlEncodedFormEntity encodes in ISO-8859-1, which would garble
			// non-Latin values.
			post.setEntity(new UrlEncodedFormEntity(_bodyParameters, "UTF-8"));
			request = post;
		} else {
			// Any method value other than METHOD_POST, including unknown numbers, sends a GET.
			request = new HttpGet(url);
		}
		for (BasicHeader header : _headers) {
			request.addHeader(header);
		}

		// A fresh client on every call, so no connections are reused. Cookies carry over only
		// through CookieManager.
		CookieManager cookieManager = new CookieManager(_context);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), TIMEOUT);
		httpClient.setCookieStore(cookieManager.getCookies());
		// Replaces this client's https scheme with the factory above.
		httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, new TlsSocketFactory()));
		try {
			HttpResponse response = httpClient.execute(request);
			// Cookies are saved only once a response arrives. A failed execute leaves the stored
			// cookies unchanged.
			cookieManager.setCookie(httpClient.getCookieStore().getCookies());
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			// UTF-8 applies only when the response names no charset of its own.
			return EntityUtils.toString(entity, "UTF-8");
		} finally {
			// The body is read before this runs, and the shutdown closes the connection on every
			// path, errors included.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
