/*
 * Part of the stand-in for the school's API server (see ApiServer): the Events addresses. The
 * calendar of a city (its events keyed by day), one event by nid, and the one address of Google's
 * calendar service that the app calls: adding a calendar to the user's calendar list. The events
 * are kept as day offsets from today, so they always lie around the day of the run.
 */
package school.api;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Events {
	private static final DateTimeFormatter KEY = DateTimeFormatter.ofPattern("yyyy.MM.dd");
	private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private Events() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
		routes.put("/api/events.json", Events::calendar);
		routes.put("/api/events_single.json", Events::single);
		routes.put("/calendar/v3/users/me/calendarList", Events::calendarList);
	}

	/** The city asked for; without one, or with an unknown one, the server picks its default city. */
	private static JSONObject city(String tid) throws Exception {
		JSONObject data = ApiServer.data("events");
		JSONArray locations = ApiServer.array(data, "locations");
		JSONObject fallback = null;
		for (int i = 0; i < locations.length(); i++) {
			JSONObject location = locations.getJSONObject(i);
			if (location.getString("tid").equals(tid)) {
				return location;
			}
			if (location.getString("tid").equals(data.getString("default_city"))) {
				fallback = location;
			}
		}
		return fallback;
	}

	private static LocalDate day(JSONObject event) {
		return LocalDate.now().plusDays(event.optInt("day"));
	}

	/** Cities, the city used (with its calendar id if it has one) and its events by day. */
	private static Object calendar(ApiServer.Request r) throws Exception {
		JSONObject data = ApiServer.data("events");
		JSONObject city = city(r.param("city", ""));
		JSONObject answer = new JSONObject();
		JSONArray locations = new JSONArray();
		JSONArray all = ApiServer.array(data, "locations");
		for (int i = 0; i < all.length(); i++) {
			locations.put(new JSONObject().put("tid", all.getJSONObject(i).getString("tid")).put("title", all.getJSONObject(i).getString("title")));
		}
		answer.put("locations", locations);
		JSONObject params = new JSONObject();
		params.put("location_tid", city.getString("tid"));
		params.put("location_title", city.getString("title"));
		if (city.has("subscribe_calendar_id")) {
			params.put("subscribe_calendar_id", city.getString("subscribe_calendar_id"));
		}
		answer.put("params", params);

		List<JSONObject> cityEvents = new ArrayList<JSONObject>();
		JSONArray events = ApiServer.array(data, "events");
		for (int i = 0; i < events.length(); i++) {
			if (events.getJSONObject(i).getString("city").equals(city.getString("tid"))) {
				cityEvents.add(events.getJSONObject(i));
			}
		}
		cityEvents.sort((a, b) -> a.optInt("day") != b.optInt("day") ? Integer.compare(a.optInt("day"), b.optInt("day"))
				: a.optString("time").compareTo(b.optString("time")));
		JSONObject days = new JSONObject();
		for (JSONObject event : cityEvents) {
			String key = day(event).format(KEY);
			JSONObject entry = days.optJSONObject(key);
			if (entry == null) {
				entry = new JSONObject(data.getJSONObject("day_style").toString());
				entry.put("events", new JSONArray());
				days.put(key, entry);
			}
			entry.getJSONArray("events").put(new JSONObject().put("nid", event.getString("nid")).put("title", event.getString("title"))
					.put("date", day(event).format(SHOWN) + ", " + event.getString("time")));
			entry.put("events_count", entry.getJSONArray("events").length());
		}
		answer.put("events", days);
		answer.put("api", ApiServer.api("События: " + city.getString("title")));
		return answer;
	}

	/** One event by nid; an unknown nid gets the answer without an event. */
	private static Object single(ApiServer.Request r) throws Exception {
		JSONObject data = ApiServer.data("events");
		JSONObject answer = new JSONObject();
		JSONArray events = ApiServer.array(data, "events");
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			if (event.getString("nid").equals(r.param("nid", ""))) {
				answer.put("event", new JSONObject().put("nid", event.getString("nid")).put("title", event.getString("title"))
						.put("html", "<p><b>" + day(event).format(SHOWN) + ", " + event.getString("time") + "</b></p>" + event.getString("html"))
						.put("can_register", event.getInt("can_register")));
				answer.put("share_params", new JSONObject().put("title", event.getString("title"))
						.put("url", String.format(data.getString("share_url"), event.getString("nid"))));
			}
		}
		answer.put("api", ApiServer.api(answer.has("event") ? "Событие: " + answer.getJSONObject("event").getString("title") : "Событие"));
		return answer;
	}

	/**
	 * Google Calendar's calendarList insert: wants a bearer token, and adds the posted calendar (one
	 * of the cities' calendars) to that token's list. Without a token, or for an unknown calendar,
	 * it fails (this server answers such failures with 500), so the app shows its error toast.
	 */
	private static Object calendarList(ApiServer.Request r) throws Exception {
		String auth = String.valueOf(r.headers.get("authorization"));
		String token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
		// Any non-empty bearer token is accepted and never checked, whereas Google's service
		// answers 401 for a token it cannot verify. A GET, which lists the user's calendars on
		// Google's service, fails here just like a call without a token.
		if (!r.method.equals("POST") || token.isEmpty() || token.equals("null")) {
			throw new IllegalStateException("401 Login Required");
		}
		JSONObject posted = new JSONObject(r.body);
		JSONObject calendar = null;
		JSONArray locations = ApiServer.array(ApiServer.data("events"), "locations");
		for (int i = 0; i < locations.length(); i++) {
			if (locations.getJSONObject(i).optString("subscribe_calendar_id").equals(posted.getString("id"))) {
				calendar = locations.getJSONObject(i);
			}
		}
		if (calendar == null) {
			throw new IllegalStateException("404 Not Found: " + posted.getString("id"));
		}
		JSONObject lists = ApiServer.data("events").getJSONObject("calendar_list");
		if (!lists.has(token)) {
			lists.put(token, new JSONArray());
		}
		if (!lists.getJSONArray(token).toString().contains(JSONObject.quote(posted.getString("id")))) {
			lists.getJSONArray(token).put(posted.getString("id"));
		}
		JSONObject answer = new JSONObject();
		answer.put("kind", "calendar#calendarListEntry");
		answer.put("id", posted.getString("id"));
		answer.put("summary", calendar.getString("calendar_title"));
		answer.put("accessRole", "reader");
		answer.put("defaultReminders", ApiServer.array(posted, "defaultReminders"));
		return answer;
	}
}
