/*
 * Part of the stand-in for the school's API server (see ApiServer): the Seminars addresses.
 * Cities, categories/branches (a child names its group in "parent"), tutors and seminars live
 * in data/seminars.json; every answer is computed from them and the request: counts of a city's
 * seminars by category, the list of a category (with its children) in a city, one seminar with
 * its first page of reviews, further review pages, and the international seminars by group.
 */
package school.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class Seminars {
	/** Reviews that come with the seminar itself: page 0 of this size. */
	private static final int FIRST_PAGE = 10;

	private Seminars() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
		routes.put("/api/seminars_categories.json", Seminars::categories);
		routes.put("/api/seminars_list.json", Seminars::list);
		routes.put("/api/seminars_single.json", Seminars::single);
		routes.put("/api/seminars_reviews.json", Seminars::reviews);
		routes.put("/api/international_seminars.json", Seminars::international);
	}

	/**
	 * Cities, the city answered for (the requested one, or the default one when it is missing or
	 * unknown) and the categories and branches that have seminars there, with their children.
	 */
	private static Object categories(ApiServer.Request r) throws Exception {
		JSONObject data = ApiServer.data("seminars");
		JSONArray cities = ApiServer.array(data, "cities");
		JSONObject city = find(cities, "tid", r.param("city", ""));
		if (city == null) {
			city = find(cities, "tid", data.getString("default_city"));
		}
		JSONObject answer = new JSONObject();
		JSONArray locations = new JSONArray();
		for (int i = 0; i < cities.length(); i++) {
			JSONObject c = cities.getJSONObject(i);
			locations.put(new JSONObject().put("tid", c.getString("tid")).put("title", c.getString("title")));
		}
		answer.put("locations", locations);
		answer.put("params", new JSONObject().put("location_tid", city.getString("tid"))
				.put("location_title", city.getString("title")).put("location_title_where", city.getString("title_where")));
		JSONArray all = ApiServer.array(data, "categories");
		JSONArray groups = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject group = all.getJSONObject(i);
			if (group.has("parent")) {
				continue;
			}
			int count = inCategory(city.getString("tid"), group.getString("tid")).size();
			if (count == 0) {
				continue;
			}
			JSONArray children = new JSONArray();
			for (int j = 0; j < all.length(); j++) {
				JSONObject child = all.getJSONObject(j);
				if (!group.getString("tid").equals(child.optString("parent"))) {
					continue;
				}
				int childCount = inCategory(city.getString("tid"), child.getString("tid")).size();
				if (childCount > 0) {
					children.put(new JSONObject().put("tid", child.getString("tid")).put("title", child.getString("title"))
							.put("weight", child.getString("weight")).put("seminars_count", String.valueOf(childCount)));
				}
			}
			groups.put(new JSONObject().put("tid", group.getString("tid")).put("type", group.getString("type"))
					.put("title", group.getString("title")).put("weight", group.getString("weight"))
					.put("image", ApiServer.image(group.getString("image"))).put("seminars_count", String.valueOf(count))
					.put("children", children));
		}
		answer.put("categories", groups);
		if (groups.length() == 0) {
			answer.put("empty_message", String.format(data.getString("empty_message"), city.getString("title_where")));
		}
		answer.put("api", ApiServer.api("Семинары/" + city.getString("title")));
		return answer;
	}

	/** A city's seminars of a category or its children: those with dates, and those with an open date. */
	private static Object list(ApiServer.Request r) throws Exception {
		String category = r.param("category", "");
		String city = r.param("city", "");
		List<JSONObject> dated = new ArrayList<JSONObject>();
		JSONArray open = new JSONArray();
		for (JSONObject seminar : inCategory(city, category)) {
			JSONObject item = new JSONObject().put("nid", seminar.getString("nid")).put("title", seminar.getString("title"))
					.put("price", seminar.getString("price"));
			JSONObject date = nearest(seminar);
			if (date == null) {
				open.put(item);
			} else {
				dated.add(item.put("nearest_date_start", date.getLong("date_start")).put("nearest_date_end", date.getLong("date_end")));
			}
		}
		dated.sort((a, b) -> Long.compare(a.optLong("nearest_date_start"), b.optLong("nearest_date_start")));
		JSONObject answer = new JSONObject();
		answer.put("seminars", new JSONArray(dated));
		answer.put("seminars_opendate", open);
		JSONObject term = find(ApiServer.array(ApiServer.data("seminars"), "categories"), "tid", category);
		if (term != null) {
			answer.put("share_params", new JSONObject().put("title", "Семинары: " + term.getString("title"))
					.put("url", "http://academy.example/seminars?category=" + category + "&city=" + city));
		}
		answer.put("api", ApiServer.api("Семинары/Список/" + category));
		return answer;
	}

	/** One seminar with its dates, tutors and first page of reviews; an unknown nid gets no "seminar". */
	private static Object single(ApiServer.Request r) throws Exception {
		String nid = r.param("nid", "");
		JSONObject answer = new JSONObject();
		JSONObject seminar = find(ApiServer.array(ApiServer.data("seminars"), "seminars"), "nid", nid);
		if (seminar != null) {
			JSONObject out = new JSONObject();
			for (String key : new String[] {"nid", "title", "location", "body", "for", "results", "price", "discount", "program"}) {
				out.put(key, seminar.getString(key));
			}
			out.put("dates", ApiServer.array(seminar, "dates"));
			JSONArray tutors = new JSONArray();
			JSONArray tutorIds = ApiServer.array(seminar, "tutors");
			for (int i = 0; i < tutorIds.length(); i++) {
				JSONObject tutor = find(ApiServer.array(ApiServer.data("seminars"), "tutors"), "nid", tutorIds.getString(i));
				tutors.put(new JSONObject(tutor.toString()).put("image", ApiServer.image(tutor.getString("image"))));
			}
			out.put("tutors", tutors);
			out.put("tutors_count", String.valueOf(tutors.length()));
			JSONArray reviews = ApiServer.array(seminar, "reviews");
			out.put("reviews_count", String.valueOf(reviews.length()));
			out.put("reviews", page(reviews, 0, FIRST_PAGE));
			answer.put("seminar", out);
			answer.put("share_params", new JSONObject().put("title", seminar.getString("title"))
					.put("url", "http://academy.example/seminar/" + nid));
		}
		answer.put("api", ApiServer.api("Семинар/" + nid));
		return answer;
	}

	/** Page "page" (from 0; page 0 came with the seminar) of "limit" reviews, with the page count. */
	private static Object reviews(ApiServer.Request r) throws Exception {
		JSONObject seminar = find(ApiServer.array(ApiServer.data("seminars"), "seminars"), "nid", r.param("nid", ""));
		JSONArray all = seminar == null ? new JSONArray() : ApiServer.array(seminar, "reviews");
		int page = Integer.parseInt(r.param("page", "0"));
		int limit = Integer.parseInt(r.param("limit", String.valueOf(FIRST_PAGE)));
		JSONObject answer = new JSONObject();
		answer.put("reviews", page(all, page, limit));
		answer.put("params", new JSONObject().put("page", String.valueOf(page))
				.put("pages_count", String.valueOf((all.length() + limit - 1) / limit)));
		answer.put("api", ApiServer.api("Семинар/" + r.param("nid", "") + "/Отзывы"));
		return answer;
	}

	/**
	 * The international seminars in three groups: modules abroad and foreign tutors in Moscow as
	 * objects keyed by nid (with the first date, and the city abroad), corporate ones as an array.
	 */
	private static Object international(ApiServer.Request r) throws Exception {
		JSONObject data = ApiServer.data("seminars");
		JSONObject titles = data.getJSONObject("international_tabs");
		JSONObject outer = new JSONObject();
		JSONObject moscow = new JSONObject();
		JSONArray corporate = new JSONArray();
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		format.setTimeZone(TimeZone.getTimeZone("GMT+3:00"));
		JSONArray seminars = ApiServer.array(data, "seminars");
		for (int i = 0; i < seminars.length(); i++) {
			JSONObject seminar = seminars.getJSONObject(i);
			String group = seminar.optString("international");
			JSONObject item = new JSONObject().put("nid", seminar.getString("nid")).put("title", seminar.getString("title"));
			JSONObject date = nearest(seminar);
			String when = date == null ? "" : format.format(date.getLong("date_start") * 1000);
			if (group.equals("outer")) {
				outer.put("s" + seminar.getString("nid"), item.put("date", when).put("city", seminar.getString("city_name")));
			} else if (group.equals("moscow")) {
				moscow.put("s" + seminar.getString("nid"), item.put("date", when));
			} else if (group.equals("corporate")) {
				corporate.put(item);
			}
		}
		JSONObject tabs = new JSONObject();
		tabs.put("tab1", new JSONObject().put("title", titles.getString("tab1")).put("seminars", outer));
		tabs.put("tab2", new JSONObject().put("title", titles.getString("tab2")).put("seminars", moscow));
		tabs.put("tab3", new JSONObject().put("title", titles.getString("tab3")).put("seminars", corporate));
		JSONObject answer = new JSONObject();
		answer.put("tabs", tabs);
		answer.put("share_params", new JSONObject().put("title", "Международные семинары")
				.put("url", "http://academy.example/international"));
		answer.put("api", ApiServer.api("Международные семинары"));
		return answer;
	}

	/** The seminars of a city in a category or in any of its children. */
	private static List<JSONObject> inCategory(String city, String category) throws Exception {
		JSONObject data = ApiServer.data("seminars");
		List<String> terms = new ArrayList<String>();
		terms.add(category);
		JSONArray all = ApiServer.array(data, "categories");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).has("parent") && category.equals(all.getJSONObject(i).getString("parent"))) {
				terms.add(all.getJSONObject(i).getString("tid"));
			}
		}
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray seminars = ApiServer.array(data, "seminars");
		for (int i = 0; i < seminars.length(); i++) {
			JSONObject seminar = seminars.getJSONObject(i);
			if (city.isEmpty() || !city.equals(seminar.optString("city"))) {
				continue;
			}
			JSONArray tids = ApiServer.array(seminar, "categories");
			for (int j = 0; j < tids.length(); j++) {
				if (terms.contains(tids.getString(j))) {
					found.add(seminar);
					break;
				}
			}
		}
		return found;
	}

	/** The first date that has not ended yet, else the last one; null for an open date. */
	private static JSONObject nearest(JSONObject seminar) throws Exception {
		JSONArray dates = ApiServer.array(seminar, "dates");
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < dates.length(); i++) {
			if (dates.getJSONObject(i).getLong("date_end") >= now) {
				return dates.getJSONObject(i);
			}
		}
		return dates.length() == 0 ? null : dates.getJSONObject(dates.length() - 1);
	}

	private static JSONArray page(JSONArray items, int page, int limit) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = page * limit; i >= 0 && i < Math.min(items.length(), (page + 1) * limit); i++) {
			out.put(items.get(i));
		}
		return out;
	}

	private static JSONObject find(JSONArray items, String key, String value) throws Exception {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optString(key).equals(value)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}
}
