package moscow.business.school;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Patterns;

import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: HTTP GETs of the API, the request-info headers, the HTML page template for
 * WebViews, screen size class, analytics transactions and e-mail validation.
 */
public class Functions {

	/**
	 * Milliseconds, used for both the connect and the read timeout. The read limit applies to each
	 * wait for data, not to the whole body.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * GETs an API URL with the request-info headers ("json" and "device", as the form submit sends
	 * them) and returns the body. Any failure, including an HTTP error status, is thrown.
	 */
	public static String getApiJsonString(Context context, String url) throws IOException {
		// Headers must be set before readBody connects. The connection opens at getInputStream,
		// and request properties cannot change after that.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("json", getEncodedRequestInfo(context));
		// The size class as decimal text, e.g. "5".
		connection.setRequestProperty("device", "" + getScreenSizeId(context));
		return readBody(connection);
	}

	/**
	 * Plain GET of any URL; returns the body read as UTF-8.
	 */
	public static String getStringContent(String url) throws IOException {
		return readBody((HttpURLConnection) new URL(url).openConnection());
	}

	private static String readBody(HttpURLConnection connection) throws IOException {
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try {
			// getInputStream throws for status codes of 400 and above.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			// Decoding once, after all chunks are collected, keeps a multi-byte UTF-8 character
			// intact when it is split across two reads. The charset the response declares is not
			// consulted.
			return out.toString("UTF-8");
		} finally {
			// Runs on every path, including when getInputStream throws for an error status.
			connection.disconnect();
		}
	}

	/**
	 * Wraps an HTML fragment into a full UTF-8 page with a device-width viewport.
	 */
	public static String htmlTemplate(String html) {
		return "<!DOCTYPE html><html><head>"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "</head><body>" + html + "</body></html>";
	}

	/**
	 * Device and app info for the API, as a JSON object URL-encoded (UTF-8) so it fits an HTTP
	 * header value: {"platform":"android","version_code":int,"version_name":string,
	 * "os_version":Build.VERSION.RELEASE,"sdk":Build.VERSION.SDK_INT,"screen_size":getScreenSizeId}.
	 */
	public static String getEncodedRequestInfo(Context context) {
		JSONObject info = new JSONObject();
		try {
			info.put("platform", "android");
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				info.put("version_code", pinfo.versionCode);
				info.put("version_name", pinfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				// The version keys are left out when the package cannot be looked up.
			}
			info.put("os_version", Build.VERSION.RELEASE);
			info.put("sdk", Build.VERSION.SDK_INT);
			info.put("screen_size", getScreenSizeId(context));
			// Form encoding, so the JSON fits one header value: {"sdk":19} becomes
			// %7B%22sdk%22%3A19%7D, and spaces become "+".
			return URLEncoder.encode(info.toString(), "UTF-8");
		} catch (JSONException e) {
			// Keys are constants and UTF-8 is always available, so neither exception is expected.
			// They are rethrown unchecked so callers need no catch.
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Screen size class: the screen diagonal in whole inches (truncated), computed from the
	 * display's pixel size and its density (densityDpi). A 3.7" phone gives 3, a 10" tablet 10;
	 * callers treat 4 and below as a small screen.
	 */
	public static int getScreenSizeId(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// densityDpi serves both axes. Example: 480×800 px at 240 dpi gives 2.0 by 3.33 in, a 3.89
		// in diagonal, returned as 3.
		double width = (double) metrics.widthPixels / metrics.densityDpi;
		double height = (double) metrics.heightPixels / metrics.densityDpi;
		return (int) Math.sqrt(width * width + height * height);
	}

	/**
	 * Sends the transaction described by the server's "analytic_transaction" object as one
	 * "transaction" hit and one "item" hit per entry of its "items" array, with the analytics
	 * measurement-protocol parameter names. Transaction keys: "id", "affiliation", "revenue", "tax",
	 * "shipping", "currency"; item keys: "name", "sku", "category", "price", "quantity". Keys that are
	 * missing are left out of the hit.
	 */
	public static void analyticTransaction(Tracker t, JSONObject transaction, Context context) {
		// optString gives "" for a missing id, so every hit still carries &ti.
		String id = transaction.optString("id");
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "transaction");
		hit.put("&ti", id);
		putIfPresent(hit, "&ta", transaction, "affiliation");
		putIfPresent(hit, "&tr", transaction, "revenue");
		putIfPresent(hit, "&tt", transaction, "tax");
		putIfPresent(hit, "&ts", transaction, "shipping");
		putIfPresent(hit, "&cu", transaction, "currency");
		t.send(hit);

		JSONArray items = transaction.optJSONArray("items");
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item == null) continue;
				Map<String, String> itemHit = new HashMap<String, String>();
				itemHit.put("&t", "item");
				itemHit.put("&ti", id);
				putIfPresent(itemHit, "&in", item, "name");
				putIfPresent(itemHit, "&ic", item, "sku");
				putIfPresent(itemHit, "&iv", item, "category");
				putIfPresent(itemHit, "&ip", item, "price");
				putIfPresent(itemHit, "&iq", item, "quantity");
				// The currency comes from the transaction object and is repeated on each item hit.
				putIfPresent(itemHit, "&cu", transaction, "currency");
				t.send(itemHit);
			}
		}
	}

	private static void putIfPresent(Map<String, String> hit, String param, JSONObject json, String key) {
		if (json.has(key)) {
			// Numbers are sent as their text, e.g. 39000 as "39000".
			hit.put(param, json.optString(key));
		}
	}

	/**
	 * True for a well-formed e-mail address.
	 */
	public static boolean eMailValidation(String email) {
		// Null is checked first because matcher rejects null. matches() needs the whole string to
		// fit, so "ivan@example", with no dot in the domain, fails.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
