/*
 * Part of the stand-in for the school's API server (see ApiServer): the News addresses. Pages of
 * the news list (newest first), one news item by nid, and the plain HTML pages that the menu and
 * the news bodies link to.
 */
package school.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class News {
	private News() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) throws Exception {
		routes.put("/api/news_list.json", News::list);
		routes.put("/api/news_single.json", News::single);
		JSONArray pages = ApiServer.array(ApiServer.data("news"), "pages");
		for (int i = 0; i < pages.length(); i++) {
			final String path = pages.getJSONObject(i).getString("path");
			routes.put(path, r -> page(path));
		}
	}

	/** The news items, newest first (a later timestamp, then the higher nid). */
	private static List<JSONObject> items() throws Exception {
		JSONArray all = ApiServer.array(ApiServer.data("news"), "items");
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			items.add(all.getJSONObject(i));
		}
		items.sort((a, b) -> a.optLong("timestamp") != b.optLong("timestamp")
				? Long.compare(b.optLong("timestamp"), a.optLong("timestamp"))
				: Long.compare(Long.parseLong(b.optString("nid")), Long.parseLong(a.optString("nid"))));
		return items;
	}

	/** One page of the list; page 0 (asked on refresh) and a missing page are the first one. */
	private static Object list(ApiServer.Request r) throws Exception {
		List<JSONObject> items = items();
		int size = ApiServer.data("news").getInt("page_size");
		int page = Math.max(1, Integer.parseInt(r.param("page", "1")));
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
			JSONObject item = items.get(i);
			JSONObject row = new JSONObject();
			for (String key : new String[] {"nid", "date", "timestamp", "title", "teaser"}) {
				row.put(key, item.get(key));
			}
			if (item.has("image")) {
				row.put("image", ApiServer.image(item.getString("image")));
			}
			out.put(row);
		}
		JSONObject answer = new JSONObject();
		answer.put("items", out);
		answer.put("currentPage", page);
		answer.put("pagesCount", Math.max(1, (items.size() + size - 1) / size));
		answer.put("api", ApiServer.api("Новости"));
		return answer;
	}

	/** One item by nid; an unknown nid gets the answer without an item, as the API gives it. */
	private static Object single(ApiServer.Request r) throws Exception {
		JSONObject answer = new JSONObject();
		for (JSONObject item : items()) {
			if (item.getString("nid").equals(r.param("nid", ""))) {
				answer.put("nid", item.getString("nid"));
				answer.put("date", item.getString("date"));
				answer.put("title", item.getString("title"));
				answer.put("body", item.getString("body"));
				if (item.has("share_url")) {
					answer.put("share_params", new JSONObject().put("title", item.getString("title")).put("url", item.getString("share_url")));
				}
			}
		}
		answer.put("api", ApiServer.api(answer.has("nid") ? "Новость: " + answer.getString("title") : "Новость"));
		return answer;
	}

	/** A plain HTML page of the site. */
	private static Object page(String path) throws Exception {
		JSONArray pages = ApiServer.array(ApiServer.data("news"), "pages");
		for (int i = 0; i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			if (page.getString("path").equals(path)) {
				return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.getString("title")
						+ "</title><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
						+ page.getString("html") + "</body></html>";
			}
		}
		return "";
	}
}
