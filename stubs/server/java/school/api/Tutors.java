/*
 * Part of the stand-in for the school's API server (see ApiServer): the Tutors addresses. The
 * list gives the cities, the default city and every tutor sorted by name (the app's alphabet
 * index expects that order); one tutor gives the info, the schedule and the share data.
 */
package school.api;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Tutors {
	private Tutors() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
		routes.put("/api/tutors_list.json", Tutors::list);
		routes.put("/api/tutors_single.json", Tutors::single);
	}

	private static Object list(ApiServer.Request r) throws Exception {
		JSONObject data = ApiServer.data("tutors");
		List<JSONObject> tutors = new ArrayList<JSONObject>();
		JSONArray given = ApiServer.array(data, "tutors");
		for (int i = 0; i < given.length(); i++) {
			JSONObject tutor = given.getJSONObject(i);
			JSONObject row = new JSONObject();
			for (String key : new String[] {"nid", "title", "teaser"}) {
				row.put(key, tutor.getString(key));
			}
			row.put("image", ApiServer.image(tutor.getString("image")));
			row.put("locations", ApiServer.array(tutor, "locations"));
			tutors.add(row);
		}
		Collator collator = Collator.getInstance(new Locale("ru"));
		tutors.sort((a, b) -> collator.compare(a.optString("title"), b.optString("title")));
		JSONObject answer = new JSONObject();
		answer.put("locations", ApiServer.array(data, "locations"));
		answer.put("params", new JSONObject().put("default_city", data.getString("default_city")));
		answer.put("tutors", new JSONArray(tutors));
		answer.put("api", ApiServer.api("Преподаватели"));
		return answer;
	}

	/** One tutor by nid; an unknown nid gives the answer without the tutor, as for a missing node. */
	private static Object single(ApiServer.Request r) throws Exception {
		String nid = r.param("nid", "");
		JSONObject answer = new JSONObject();
		answer.put("api", ApiServer.api("tutor/" + nid));
		JSONArray given = ApiServer.array(ApiServer.data("tutors"), "tutors");
		for (int i = 0; i < given.length(); i++) {
			JSONObject tutor = given.getJSONObject(i);
			if (tutor.getString("nid").equals(nid)) {
				JSONObject info = new JSONObject();
				for (String key : new String[] {"nid", "title", "teaser", "body"}) {
					info.put(key, tutor.getString(key));
				}
				info.put("image", ApiServer.image(tutor.getString("image")));
				info.put("seminars", ApiServer.array(tutor, "schedule"));
				answer.put("tutor", info);
				answer.put("share_params", new JSONObject().put("title", tutor.getString("title"))
						.put("url", "http://academy.example/tutors/" + nid));
			}
		}
		return answer;
	}
}
