package moscow.business.school.adapters;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * Keeps cookies in an Apache CookieStore and mirrors them as name/value pairs in the "http_cookie"
 * shared preferences file.
 */
public class CookieManager {
	// Context needed for getSharedPreferences
	protected Context _context;
	protected CookieStore _cookieStore;
	protected List<BasicNameValuePair> _cookieList;	// Saved to shared preferences
	
	public final String COOKIE_FILE_NAME = "http_cookie";
	public final int COOKIE_VERSION = 0;
	public final String COOKIE_DOMAIN = ".academy.example";
	public final String COOKIE_PATH = "/";
	
	protected final String tag = "CookieManager";

	/**
	 * Constructor
	 * @param activity The Android context for getting our shared preferences
	 */
	public CookieManager(Context activity)
	{
		_context = activity;
		_cookieStore = new BasicCookieStore();
		_cookieList = new ArrayList<BasicNameValuePair>();
		getCookieFromPreferences();
	}
	private void getCookieFromPreferences () {
		SharedPreferences pref = _context.getSharedPreferences(COOKIE_FILE_NAME, Context.MODE_PRIVATE);
		// Every stored value is read back as a cookie with the fixed version, domain and path, so
		// those attributes are never persisted.
		Map<String, String> list = (Map<String, String>) pref.getAll();
		if (list.size() > 0) {
			Set<String> keys = list.keySet();
			for (String key : keys) { 
				BasicClientCookie basicClientCookie = new BasicClientCookie(key, pref.getString(key, ""));
				basicClientCookie.setVersion(COOKIE_VERSION);
				basicClientCookie.setDomain(COOKIE_DOMAIN);
				basicClientCookie.setPath(COOKIE_PATH);		
				_cookieStore.addCookie(basicClientCookie);
				_cookieList.add(new BasicNameValuePair(key, pref.getString(key, "")));
			}
		}
	}
	
	/**
	 * Updates the cached cookies - used for updating session cookies due to login changes.
	 * @param c The latest cookies received from a fetch operation.
	 */
	public void setCookie(List<Cookie> c) {
		// An empty list changes nothing. Incoming cookies are matched to the known list by name.
		if (c.size() > 0) {
			SharedPreferences pref = _context.getSharedPreferences(COOKIE_FILE_NAME, Context.MODE_PRIVATE);

			for (int i=0; i < c.size(); i++) {
				// A name already known is removed from preferences and from the list, so the
				// received value below replaces the old one.
				for (int j = _cookieList.size() - 1; j >= 0; j--) {
					if (_cookieList.get(j).getName().equals(c.get(i).getName())) {
						pref.edit().remove(c.get(i).getName()).commit();
						_cookieList.remove(j);
					}
				}
				BasicClientCookie basicClientCookie = new BasicClientCookie(c.get(i).getName(), c.get(i).getValue());
				basicClientCookie.setVersion(COOKIE_VERSION);
				basicClientCookie.setDomain(COOKIE_DOMAIN);
				basicClientCookie.setPath(COOKIE_PATH);
				_cookieStore.addCookie(basicClientCookie);
				_cookieList.add(new BasicNameValuePair(c.get(i).getName(), c.get(i).getValue()));
			}
			saveCookie();
		}		
	}
	/**
	 * Saves the cookies to shared preferences.
	 */
	private void saveCookie() {
		// Writes every known pair in one editor and commits synchronously.
		if (_cookieList.size() > 0) {
			SharedPreferences sharedPreferences = _context.getSharedPreferences(COOKIE_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			for (BasicNameValuePair item: _cookieList) {	
				editor.putString(item.getName(), item.getValue());
			}
			editor.commit();
		}
	}
	/**
	 * True once any cookie has been loaded or received.
	 */
	public boolean isCookie() {
		return _cookieList.size() > 0;
	}
	/**
	 * Accessor returning the most-recently recorded set of cookies
	 * @return The cookie store.
	 */
	public CookieStore getCookies()
	{
		return _cookieStore;
	}
}
