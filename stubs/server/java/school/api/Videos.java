/*
 * Part of the stand-in for the school's API server (see ApiServer): the Videos addresses.
 * Video categories, their videos, subscriptions and views come from data/videos.json (a viewed
 * video and a changed subscription are kept there until reset); the video courses of
 * school.example come from data/courses.json.
 */
package school.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Videos {
	private Videos() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
		routes.put("/api/youtube_categories.json", Videos::categories);
		routes.put("/api/youtube_videos.json", Videos::videos);
		routes.put("/api/youtube_subscribe.json", Videos::subscribe);
		routes.put("/api/youtube_single.json", Videos::single);
		routes.put("/api/online.json", Videos::courses);
		// Routes are by whole path, so each course of the content gets its own address; an
		// unknown id is answered 404 as the school's site does for a missing node.
		JSONArray courses = ApiServer.array(ApiServer.data("courses"), "courses");
		try {
			for (int i = 0; i < courses.length(); i++) {
				String nid = courses.getJSONObject(i).getString("nid");
				routes.put("/api/online/" + nid + ".json", r -> course(nid));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("data file courses: " + e, e);
		}
	}

	/** Categories with their video counts, the not yet viewed videos and the share data. */
	private static Object categories(ApiServer.Request r) throws Exception {
		JSONObject data = ApiServer.data("videos");
		JSONArray categories = ApiServer.array(data, "categories");
		JSONArray list = new JSONArray();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			String id = category.getString("category_id");
			JSONArray notViewed = new JSONArray();
			List<JSONObject> videos = videosOf(id);
			for (JSONObject video : videos) {
				if (!video.optBoolean("viewed")) {
					notViewed.put(video.getString("nid"));
				}
			}
			list.put(new JSONObject()
					.put("category_id", id)
					.put("name", category.getString("name"))
					.put("image", ApiServer.image(category.getString("image")))
					.put("count_video", String.valueOf(videos.size()))
					.put("not_view", notViewed));
		}
		JSONObject answer = new JSONObject();
		answer.put("api", ApiServer.api("Видео"));
		answer.put("categories", list);
		if (data.has("share_params")) {
			answer.put("share_params", data.getJSONObject("share_params"));
		}
		return answer;
	}

	/** The videos of one category ("viewed" as "0"/"1"), its name and subscription state. */
	private static Object videos(ApiServer.Request r) throws Exception {
		JSONObject answer = new JSONObject();
		JSONObject category = category(r.param("category", ""));
		answer.put("api", ApiServer.api("Видео: категория"));
		JSONArray list = new JSONArray();
		if (category != null) {
			String id = category.getString("category_id");
			for (JSONObject video : videosOf(id)) {
				list.put(new JSONObject()
						.put("nid", video.getString("nid"))
						.put("title", video.getString("title"))
						.put("description", video.optString("description"))
						.put("image", ApiServer.image(video.getString("image")))
						.put("viewed", video.optBoolean("viewed") ? "1" : "0"));
			}
			answer.put("category", category.getString("name"));
			answer.put("subscription", category.optInt("subscription"));
			answer.put("share_params", new JSONObject()
					.put("title", category.getString("name"))
					.put("url", "http://academy.example/video/category/" + id));
		}
		answer.put("videos", list);
		return answer;
	}

	/** action 1 subscribes, 2 unsubscribes; the state is kept for the category. */
	private static Object subscribe(ApiServer.Request r) throws Exception {
		JSONObject category = category(r.param("category", ""));
		String action = r.param("action", "");
		JSONObject answer = new JSONObject();
		if (category == null || !(action.equals("1") || action.equals("2"))) {
			return answer.put("status", "error").put("action", action);
		}
		category.put("subscription", action.equals("1") ? 1 : 0);
		return answer.put("status", "ok").put("action", action.equals("1") ? "subscribe" : "unsubscribe");
	}

	/** One video; opening it marks it viewed. An unknown nid gives the answer without "video". */
	private static Object single(ApiServer.Request r) throws Exception {
		JSONObject answer = new JSONObject();
		answer.put("api", ApiServer.api("Видео: просмотр"));
		String nid = r.param("nid", "");
		JSONArray videos = ApiServer.array(ApiServer.data("videos"), "videos");
		for (int i = 0; i < videos.length(); i++) {
			JSONObject video = videos.getJSONObject(i);
			if (video.getString("nid").equals(nid)) {
				video.put("viewed", true);
				answer.put("video", new JSONObject()
						.put("nid", nid)
						.put("title", video.getString("title"))
						.put("description", video.optString("description"))
						.put("image", ApiServer.image(video.getString("image")))
						.put("video_url", video.optString("video_url"))
						.put("viewed", "1"));
				answer.put("share_params", new JSONObject()
						.put("title", video.getString("title"))
						.put("url", "http://academy.example/video/" + nid));
			}
		}
		return answer;
	}

	/** Video courses, nearest start first, as the seminar rows read them. */
	private static Object courses(ApiServer.Request r) throws Exception {
		JSONArray courses = ApiServer.array(ApiServer.data("courses"), "courses");
		List<JSONObject> sorted = new ArrayList<JSONObject>();
		for (int i = 0; i < courses.length(); i++) {
			sorted.add(courses.getJSONObject(i));
		}
		sorted.sort((a, b) -> Long.compare(a.optLong("nearest_date_start"), b.optLong("nearest_date_start")));
		JSONArray list = new JSONArray();
		for (JSONObject course : sorted) {
			list.put(new JSONObject()
					.put("nid", course.getString("nid"))
					.put("title", course.getString("title"))
					.put("nearest_date_start", course.getInt("nearest_date_start")));
		}
		return new JSONObject().put("api", ApiServer.api("Видеокурсы")).put("seminars", list);
	}

	/** One course as "webinar"; "price" only when the course has one. */
	private static Object course(String nid) throws Exception {
		JSONObject answer = new JSONObject();
		answer.put("api", ApiServer.api("Видеокурс"));
		JSONArray courses = ApiServer.array(ApiServer.data("courses"), "courses");
		for (int i = 0; i < courses.length(); i++) {
			JSONObject course = courses.getJSONObject(i);
			if (course.getString("nid").equals(nid)) {
				JSONObject webinar = new JSONObject();
				for (String key : new String[] {"title", "time", "teaser", "in_results", "program"}) {
					webinar.put(key, course.optString(key));
				}
				if (course.has("price")) {
					webinar.put("price", course.getJSONObject("price"));
				}
				answer.put("webinar", webinar);
			}
		}
		return answer;
	}

	private static JSONObject category(String id) throws Exception {
		JSONArray categories = ApiServer.array(ApiServer.data("videos"), "categories");
		for (int i = 0; i < categories.length(); i++) {
			if (categories.getJSONObject(i).getString("category_id").equals(id)) {
				return categories.getJSONObject(i);
			}
		}
		return null;
	}

	private static List<JSONObject> videosOf(String categoryId) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray videos = ApiServer.array(ApiServer.data("videos"), "videos");
		for (int i = 0; i < videos.length(); i++) {
			if (videos.getJSONObject(i).getString("category").equals(categoryId)) {
				list.add(videos.getJSONObject(i));
			}
		}
		return list;
	}
}
