/*
 * Stand-in for the school's API server, which cannot be had here. A small working replacement
 * on com.sun.net.httpserver: it keeps a small content set in stubs/server/data and computes every
 * answer from that set and the request. It listens on ports 80 and 443 of 127.0.0.1; the hosts
 * the app names reach it through stubs/server/hosts (-Djdk.net.hosts.file) and its self-signed
 * certificate is trusted through stubs/server/truststore.p12 (-Djavax.net.ssl.trustStore).
 */
package school.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {

	/** One API address: computes the answer (a JSONObject, JSONArray, String or byte[] PNG). */
	public interface Endpoint {
		Object answer(Request request) throws Exception;
	}

	/** What an endpoint gets of a request. */
	public static final class Request {
		public final String method, host, path, body;
		public final Map<String, String> query, form, headers;
		/** Headers an endpoint adds to its answer. */
		public final Map<String, String> replyHeaders = new HashMap<String, String>();

		Request(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			path = ex.getRequestURI().getPath();
			query = parse(ex.getRequestURI().getRawQuery());
			byte[] raw = ex.getRequestBody().readAllBytes();
			body = new String(raw, StandardCharsets.UTF_8);
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			form = type.startsWith("application/x-www-form-urlencoded") ? parse(body) : new HashMap<String, String>();
			headers = new HashMap<String, String>();
			for (String name : ex.getRequestHeaders().keySet()) {
				headers.put(name.toLowerCase(), ex.getRequestHeaders().getFirst(name));
			}
		}

		public String param(String name, String fallback) {
			String value = query.get(name);
			return value == null || value.isEmpty() ? fallback : value;
		}
	}

	private static final Map<String, Endpoint> routes = new LinkedHashMap<String, Endpoint>();
	private static final Map<String, Object> content = new HashMap<String, Object>();
	private static final String CURRENT = "school.api.handler";
	private static HttpServer http;
	private static HttpsServer https;
	private static volatile boolean down;

	private ApiServer() {
	}

	/**
	 * Starts both listeners once. A busy port means another copy of this class (Robolectric may
	 * load it in more than one sandbox) already serves, which is fine.
	 */
	public static synchronized void start() throws Exception {
		// The listeners hand each exchange to the copy that started last, so a test's changes to
		// the content reach the server whichever sandbox bound the ports.
		System.getProperties().put(CURRENT, (HttpHandler) ApiServer::handle);
		if (!routes.isEmpty()) {
			return;
		}
		Menu.register(routes);
		News.register(routes);
		Seminars.register(routes);
		Tutors.register(routes);
		Events.register(routes);
		Campuses.register(routes);
		Videos.register(routes);
		Forms.register(routes);
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("api.port", 80)), 50);
			http.createContext("/", ApiServer::dispatch);
			http.start();
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("api.tls.port", 443)), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			https.createContext("/", ApiServer::dispatch);
			https.start();
		} catch (BindException e) {
			System.err.println("ApiServer: ports in use, the running copy serves: " + e.getMessage());
		}
	}

	/** While down, every address answers 503, as a server that has failed. */
	public static void setDown(boolean value) {
		down = value;
	}

	/** Forgets every change made since start (subscriptions, views, posts): the data files again. */
	public static synchronized void reset() {
		content.clear();
		down = false;
	}

	/** The data file stubs/server/data/NAME.json, read once and then kept (changes stay). */
	public static synchronized JSONObject data(String name) {
		Object value = content.get(name);
		if (value == null) {
			try {
				value = new JSONObject(new String(Files.readAllBytes(dataFile(name + ".json").toPath()), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IllegalStateException("data file " + name + ": " + e, e);
			}
			content.put(name, value);
		}
		return (JSONObject) value;
	}

	/** The "api" block every answer carries, with the screen name for analytics. */
	public static JSONObject api(String analytic) throws Exception {
		JSONObject settings = data("api");
		JSONObject api = new JSONObject();
		api.put("analytic", analytic);
		api.put("android", new JSONObject().put("version", settings.getString("android_version")).put("update_url", settings.getString("update_url")));
		return api;
	}

	/** Address of a placeholder image that this server serves from stubs/server/data/img. */
	public static String image(String name) {
		return "http://academy.example/img/" + name + ".png";
	}

	public static JSONArray array(JSONObject object, String key) {
		JSONArray a = object.optJSONArray(key);
		return a == null ? new JSONArray() : a;
	}

	static File dataFile(String name) {
		return new File(System.getProperty("api.data", "stubs/server/data"), name);
	}

	private static SSLContext tls() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] pass = "changeit".toCharArray();
		File folder = new File(System.getProperty("api.data", "stubs/server/data")).getAbsoluteFile().getParentFile();
		try (InputStream in = new FileInputStream(new File(folder, "server.p12"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		((HttpHandler) System.getProperties().get(CURRENT)).handle(ex);
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		Request request = null;
		try {
			request = new Request(ex);
			Endpoint endpoint = routes.get(request.path);
			if (endpoint == null && request.path.startsWith("/img/")) {
				endpoint = r -> Files.readAllBytes(dataFile("img/" + new File(r.path).getName()).toPath());
			}
			if (down) {
				status = 503;
				out = "Service unavailable".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else if (endpoint == null) {
				status = 404;
				out = "Not found".getBytes(StandardCharsets.UTF_8);
				type = "text/plain";
			} else {
				Object answer;
				synchronized (ApiServer.class) {
					answer = endpoint.answer(request);
				}
				if (answer instanceof byte[]) {
					out = (byte[]) answer;
					type = "image/png";
				} else {
					out = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
					if (answer instanceof String) {
						type = "text/html; charset=utf-8";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if (request != null) {
			for (Map.Entry<String, String> header : request.replyHeaders.entrySet()) {
				ex.getResponseHeaders().set(header.getKey(), header.getValue());
			}
		}
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static Map<String, String> parse(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}
}
