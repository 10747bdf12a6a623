/*
 * Part of the stand-in for the school's API server (see ApiServer): the main menu, its banners
 * and the remote notifications, with the news and new-video counters computed from the content.
 */
package school.api;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Menu {
	private Menu() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
		routes.put("/api/main_menu.json", Menu::menu);
	}

	private static Object menu(ApiServer.Request r) throws Exception {
		JSONObject menu = ApiServer.data("menu");
		JSONObject answer = new JSONObject();
		answer.put("banner_delay", menu.getLong("banner_delay"));
		JSONArray items = new JSONArray();
		JSONArray rows = ApiServer.array(menu, "menu");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = new JSONObject(rows.getJSONObject(i).toString());
			row.put("service_icon", ApiServer.image(row.getString("service_icon")));
			if (row.getString("activity_name").equals("news")) {
				row.put("activity_param", String.valueOf(unreadNews(r.query.get("last_timestamp"), r.query.get("last_nid"))));
			} else if (row.getString("activity_name").equals("youtube") && !row.has("activity_param")) {
				row.put("new_videos", newVideos());
			}
			items.put(row);
		}
		answer.put("menu", items);
		JSONArray banners = new JSONArray();
		JSONArray given = ApiServer.array(menu, "banners");
		for (int i = 0; i < given.length(); i++) {
			JSONObject banner = new JSONObject(given.getJSONObject(i).toString());
			for (String key : new String[] {"banner_main_bg", "banner_left_bg", "banner_right_bg"}) {
				banner.put(key, ApiServer.image(banner.getString(key)));
			}
			banners.put(banner);
		}
		answer.put("banners", banners);
		JSONObject api = ApiServer.api("Главная");
		api.put("remote_notifications", ApiServer.array(ApiServer.data("api"), "remote_notifications"));
		answer.put("api", api);
		return answer;
	}

	/**
	 * News newer than the newest one the app has seen: a later timestamp, or the same timestamp
	 * and a nid that is not among the seen ones ("a::b" when several share that timestamp). With
	 * nothing seen yet, every news item counts.
	 */
	static int unreadNews(String lastTimestamp, String lastNid) throws Exception {
		JSONArray news = ApiServer.array(ApiServer.data("news"), "items");
		if (lastTimestamp == null || lastTimestamp.isEmpty()) {
			return news.length();
		}
		long seen = Long.parseLong(lastTimestamp);
		List<String> seenNids = Arrays.asList(String.valueOf(lastNid).split("::"));
		int count = 0;
		for (int i = 0; i < news.length(); i++) {
			JSONObject item = news.optJSONObject(i);
			long timestamp = item.getLong("timestamp");
			if (timestamp > seen || (timestamp == seen && !seenNids.contains(item.getString("nid")))) {
				count++;
			}
		}
		return count;
	}

	/** Not yet viewed videos by category: {"category id": ["nid", ...]}, or [] when there are none. */
	static Object newVideos() throws Exception {
		JSONObject byCategory = new JSONObject();
		JSONArray videos = ApiServer.array(ApiServer.data("videos"), "videos");
		for (int i = 0; i < videos.length(); i++) {
			JSONObject video = videos.getJSONObject(i);
			if (!video.optBoolean("viewed")) {
				String category = video.getString("category");
				if (!byCategory.has(category)) {
					byCategory.put(category, new JSONArray());
				}
				byCategory.getJSONArray(category).put(video.getString("nid"));
			}
		}
		return byCategory.length() == 0 ? new JSONArray() : byCategory;
	}
}
