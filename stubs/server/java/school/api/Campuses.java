/*
 * Part of the stand-in for the school's API server (see ApiServer): the Campuses addresses.
 * map.json lists every campus of stubs/server/data/campuses.json as an item (coordinates, title,
 * address, phones, e-mail when the campus has one, analytics name) and adds the "api" block.
 */
package school.api;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Campuses {
	private Campuses() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
		routes.put("/api/map.json", Campuses::map);
	}

	private static Object map(ApiServer.Request r) throws Exception {
		JSONObject data = ApiServer.data("campuses");
		JSONArray items = new JSONArray();
		JSONArray campuses = ApiServer.array(data, "campuses");
		for (int i = 0; i < campuses.length(); i++) {
			items.put(new JSONObject(campuses.getJSONObject(i).toString()));
		}
		JSONObject answer = new JSONObject();
		answer.put("items", items);
		answer.put("api", ApiServer.api(data.getString("analytic")));
		return answer;
	}
}
