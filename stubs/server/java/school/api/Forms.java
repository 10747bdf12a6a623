/*
 * Part of the stand-in for the school's API server (see ApiServer): the Forms addresses.
 * Every form of data/forms.json is served at /api/<form>.json. A GET answers the form schema
 * {"form", "api", "title"}, built from the form's fields in forms.json and the item its query names
 * (seminar, tutor, event or video course: {placeholders} are filled from the item and the query, a
 * discount field gets the item's dates, pay dates and prices). A POST to the same address checks
 * the posted fields against that schema (required fields with their #states, e-mail format, the
 * price the discount widget posted) and answers {"status": "ok", "api", "response": reply page},
 * keeping the order in the "orders" list, or {"status": "error", "errors": {field: message}}.
 * /1.x/ stands for the Yandex geocoder: the localities of data/localities.json that start with the
 * "geocode" text, in the geocoder's JSON answer shape.
 */
package school.api;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves each form's schema and takes its submissions, with one address per form bound while
 * register runs. A GET and a POST both go through form: the query is merged with the string fields
 * of the item that the form's param names, and the schema is rebuilt with every {placeholder}
 * filled. A POST is therefore checked against the same fields a GET would show. submit checks the
 * visible fields, then works out each discount field's price as base price minus app discount
 * minus the chosen pay date's discount. When the widget posted its own price, a post whose price
 * differs is turned back. For example, a base price of 5000, an app discount of 500 and a pay-date
 * discount of 1000 give 3500; with two participant rows the total is 7000. A post that passes gets
 * order number 1001 plus the count of orders already stored, and posted values are HTML-escaped
 * before they fill the reply template, where query and item values take precedence over them.
 */
final class Forms {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]{2,}");
	private static final Locale RU = new Locale("ru");

	private Forms() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
		for (String name : keys(ApiServer.data("forms").optJSONObject("forms"))) {
			routes.put("/api/" + name + ".json", r -> form(name, r));
		}
		routes.put("/1.x/", Forms::geocode);
	}

	private static Object form(String name, ApiServer.Request r) throws Exception {
		JSONObject content = ApiServer.data("forms");
		JSONObject def = content.getJSONObject("forms").getJSONObject(name);
		Map<String, String> vars = new HashMap<String, String>(r.query);
		JSONObject item = null;
		if (def.has("object")) {
			item = content.getJSONObject(def.getString("object")).optJSONObject(r.param(def.getString("param"), ""));
		}
		if (item != null) {
			for (String key : keys(item)) {
				if (item.get(key) instanceof String) {
					vars.put(key, item.getString(key));
				}
			}
		}
		JSONObject form = build(def.getJSONObject("form"), vars, item, r);
		if ("POST".equals(r.method)) {
			return submit(name, def, form, vars, item, r);
		}
		String title = resolve(def.getString("title"), vars, true);
		JSONObject answer = new JSONObject();
		answer.put("form", form);
		answer.put("api", ApiServer.api(def.getString("analytic")));
		answer.put("title", title == null ? def.getString("title_default") : title);
		return answer;
	}

	/**
	 * The form's fields with their placeholders filled. A field whose placeholder has no value is
	 * left out (a default value without one is only dropped), as is a discount field without an
	 * item that has dates.
	 */
	private static JSONObject build(JSONObject fields, Map<String, String> vars, JSONObject item, ApiServer.Request r) throws Exception {
		JSONObject form = new JSONObject();
		for (String key : keys(fields)) {
			JSONObject field = (JSONObject) fill(fields.getJSONObject(key), vars);
			if (field == null) {
				continue;
			}
			String type = field.getString("#type");
			if (type.equals("app_discount") || type.equals("app_discount_radio")) {
				if (item == null || !item.has("dates")) {
					continue;
				}
				discount(field, item);
			}
			if (key.equals("seminar") && type.equals("select") && item != null && item.has("seminars")) {
				JSONArray ids = item.getJSONArray("seminars");
				JSONObject seminars = ApiServer.data("forms").getJSONObject("seminars");
				for (int i = 0; i < ids.length(); i++) {
					field.getJSONObject("#options").put(ids.getString(i), seminars.getJSONObject(ids.getString(i)).getString("title"));
				}
				if (field.getJSONObject("#options").has(r.param("seminar_nid", ""))) {
					field.put("#default_value", r.param("seminar_nid", ""));
				}
			}
			form.put(key, field);
		}
		return form;
	}

	/** The keys FormAppDiscount reads, from the item's dates, pay dates and prices. */
	private static void discount(JSONObject field, JSONObject item) throws JSONException {
		JSONObject titles = ApiServer.data("forms").getJSONObject("discount_titles");
		for (String key : keys(titles)) {
			field.put(key, titles.get(key));
		}
		field.put("#base_price", item.getString("base_price"));
		field.put("#base_currency", item.getString("currency"));
		JSONObject dates = new JSONObject();
		JSONArray payDates = new JSONArray();
		JSONArray given = item.getJSONArray("dates");
		for (int i = 0; i < given.length(); i++) {
			JSONObject date = given.getJSONObject(i);
			dates.put(date.getString("id"), date.getString("label"));
			JSONObject pay = new JSONObject().put("value", date.getString("id")).put("discount_by_app_enter", item.getInt("app_discount"));
			JSONArray options = date.optJSONArray("pay_dates");
			if (options != null) {
				JSONObject labels = new JSONObject();
				JSONObject discounts = new JSONObject();
				for (int j = 0; j < options.length(); j++) {
					labels.put(options.getJSONObject(j).getString("id"), options.getJSONObject(j).getString("label"));
					discounts.put(options.getJSONObject(j).getString("id"), options.getJSONObject(j).getInt("discount"));
				}
				pay.put("options", labels).put("discount_by_date", discounts);
				if (date.getString("id").equals(item.getString("default_date"))) {
					field.put("#pay_date_options_default", options.getJSONObject(0).getString("id"));
				}
			}
			payDates.put(pay);
		}
		field.put("#seminar_date_options", dates);
		field.put("#seminar_date_options_default", item.getString("default_date"));
		field.put("#pay_date_options", payDates);
	}

	private static Object submit(String name, JSONObject def, JSONObject form, Map<String, String> vars, JSONObject item, ApiServer.Request r) throws Exception {
		Map<String, String> posted = r.form;
		JSONObject errors = new JSONObject();
		check(form, posted, errors);
		String price = "";
		JSONObject transaction = null;
		JSONArray orders = ApiServer.data("forms").getJSONArray("orders");
		int order = 1001 + orders.length();
		for (String key : keys(form)) {
			JSONObject field = form.getJSONObject(key);
			if (!field.has("#seminar_date_options") || errors.has(key)) {
				continue;
			}
			String fieldName = field.optString("#name", key);
			JSONObject date = byId(item.getJSONArray("dates"), posted.get(fieldName + "[seminar_date]"));
			if (date == null) {
				errors.put(fieldName, "Выбранной даты нет в расписании.");
				continue;
			}
			JSONObject chosen = new JSONObject(posted.getOrDefault(fieldName + "[seminar_discount_value]", "{}"));
			JSONObject pay = date.has("pay_dates") ? byId(date.getJSONArray("pay_dates"), chosen.optString("pay_date")) : null;
			int amount = Integer.parseInt(item.getString("base_price")) - item.getInt("app_discount") - (pay == null ? 0 : pay.getInt("discount"));
			if (chosen.has("0")) {
				int shown = chosen.getJSONObject("0").getInt("value");
				for (int i = 1; chosen.has(String.valueOf(i)); i++) {
					shown -= chosen.getJSONObject(String.valueOf(i)).getInt("value");
				}
				if (shown != amount) {
					errors.put(fieldName, "Стоимость изменилась: " + amount + " " + item.getString("currency") + ". Обновите форму.");
					continue;
				}
			}
			int count = Math.max(1, participants(form, posted));
			price = "<p>" + esc(date.getString("label")) + (pay == null ? "" : ", " + esc(pay.getString("label"))) + "</p><p>К оплате: "
					+ amount * count + " " + item.getString("currency") + (count > 1 ? " (" + count + " × " + amount + ")" : "") + "</p>";
			transaction = new JSONObject().put("id", String.valueOf(order)).put("affiliation", "Мобильное приложение")
					.put("revenue", amount * count).put("currency", "RUB")
					.put("items", new JSONArray().put(new JSONObject().put("name", item.getString("title"))
							.put("sku", name + "-" + r.param(def.getString("param"), "")).put("category", def.getString("analytic"))
							.put("price", amount).put("quantity", count)));
		}
		if (errors.length() > 0) {
			return new JSONObject().put("status", "error").put("errors", errors);
		}
		JSONObject record = new JSONObject().put("id", order).put("form", name).put("query", new JSONObject(r.query)).put("fields", new JSONObject(posted));
		if (r.headers.containsKey("json")) {
			record.put("request_info", new JSONObject(URLDecoder.decode(r.headers.get("json"), StandardCharsets.UTF_8)));
		}
		record.put("device", r.headers.get("device"));
		// The school's site keeps a session per visitor: a post without one gets it.
		if (r.headers.containsKey("cookie")) {
			record.put("cookie", r.headers.get("cookie"));
		} else {
			r.replyHeaders.put("Set-Cookie", "SESSmbs=" + order + "; Path=/");
		}
		orders.put(record);
		Map<String, String> reply = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : posted.entrySet()) {
			reply.put(entry.getKey(), esc(entry.getValue()));
		}
		reply.putAll(vars);
		reply.put("order", String.valueOf(order));
		reply.put("price", price);
		JSONObject api = ApiServer.api(def.getString("analytic") + ": отправлено");
		if (transaction != null) {
			api.put("analytic_transaction", transaction);
		}
		return new JSONObject().put("status", "ok").put("api", api).put("response", resolve(def.getString("reply"), reply, false));
	}

	/** Errors of the shown fields (fieldsets checked field by field): required and e-mail format. */
	private static void check(JSONObject fields, Map<String, String> posted, JSONObject errors) throws JSONException {
		for (String key : keys(fields)) {
			Object value = fields.get(key);
			if (!(value instanceof JSONObject) || !((JSONObject) value).has("#type")) {
				continue;
			}
			JSONObject field = (JSONObject) value;
			String name = field.optString("#name", key);
			String type = field.getString("#type");
			if (field.has("#states") && field.getJSONObject("#states").has("visible") && !holds(field.getJSONObject("#states").getJSONObject("visible"), posted)) {
				continue;
			}
			if (type.equals("fieldset")) {
				check(field, posted, errors);
				continue;
			}
			boolean required = field.optBoolean("#required")
					|| (field.has("#states") && field.getJSONObject("#states").has("required") && holds(field.getJSONObject("#states").getJSONObject("required"), posted));
			String given = posted(field, name, posted);
			if (type.equals("date_text")) {
				name = field.getJSONObject("date").getString("#name");
			}
			if (required && given.isEmpty()) {
				errors.put(name, "Поле «" + title(field, name) + "» обязательно для заполнения.");
			} else if (type.equals("app_email") && !given.isEmpty() && !EMAIL.matcher(given).matches()) {
				errors.put(name, "Значение «" + given + "» в поле «" + title(field, name) + "» не является адресом электронной почты.");
			}
		}
	}

	/** The posted value that stands for the field ("" when none): the keys differ by widget. */
	private static String posted(JSONObject field, String name, Map<String, String> posted) throws JSONException {
		String type = field.getString("#type");
		String value;
		if (type.equals("date_text")) {
			value = posted.get(field.getJSONObject("date").getString("#name"));
		} else if (type.equals("app_geocoder")) {
			value = posted.get(name + "[location]");
		} else if (type.equals("app_multiplerows")) {
			value = posted.get(field.getJSONObject("fields_value").getString("#name"));
			value = value == null || new JSONObject(value).length() == 0 ? "" : value;
		} else if (type.equals("app_discount") || type.equals("app_discount_radio")) {
			value = posted.get(name + "[seminar_date]");
			value = "-1".equals(value) ? "" : value;
		} else {
			value = posted.get(name);
		}
		return value == null ? "" : value.trim();
	}

	/** Number of rows posted by the form's participants widget (0 without one). */
	private static int participants(JSONObject form, Map<String, String> posted) throws JSONException {
		for (String key : keys(form)) {
			JSONObject field = form.getJSONObject(key);
			if (field.getString("#type").equals("app_multiplerows")) {
				String rows = posted(field, key, posted);
				return rows.isEmpty() ? 0 : new JSONObject(rows).length();
			}
		}
		return 0;
	}

	/** A #states condition {"trigger": {"value": v}, ...}: every trigger field was posted with its value. */
	private static boolean holds(JSONObject condition, Map<String, String> posted) throws JSONException {
		for (String trigger : keys(condition)) {
			if (!condition.getJSONObject(trigger).getString("value").equals(posted.getOrDefault(trigger, ""))) {
				return false;
			}
		}
		return true;
	}

	private static String title(JSONObject field, String name) throws JSONException {
		if (field.has("location")) {
			return field.getJSONObject("location").getString("#title");
		}
		return field.optString("#title", name);
	}

	private static JSONObject byId(JSONArray list, String id) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(id)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	/** A copy with the {placeholders} filled; null when a value is missing (see build). */
	private static Object fill(Object value, Map<String, String> vars) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject in = (JSONObject) value;
			JSONObject out = new JSONObject();
			for (String key : keys(in)) {
				Object filled = fill(in.get(key), vars);
				if (filled != null) {
					out.put(key, filled);
				} else if (!key.equals("#default_value") && !key.equals("#value")) {
					return null;
				}
			}
			return out;
		}
		if (value instanceof String) {
			return resolve((String) value, vars, true);
		}
		return value;
	}

	/** Fills {name} from vars; a missing one gives null when strict, else "". */
	private static String resolve(String text, Map<String, String> vars, boolean strict) {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String value = vars.get(m.group(1));
			if (value == null && strict) {
				return null;
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(out);
		return out.toString();
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Unlike the Yandex geocoder, which searches addresses and place names, this stub only matches
	 * locality names from the local list that begin with the query, lowercased in Russian, and
	 * returns nothing for an empty query. Its "found" is the number it returns, capped by the
	 * results limit, rather than the total number of matches.
	 */
	private static Object geocode(ApiServer.Request r) throws Exception {
		String query = r.param("geocode", "").trim().toLowerCase(RU);
		int limit = Integer.parseInt(r.param("results", "10"));
		JSONArray members = new JSONArray();
		JSONArray localities = ApiServer.array(ApiServer.data("localities"), "localities");
		for (int i = 0; i < localities.length() && members.length() < limit; i++) {
			JSONObject place = localities.getJSONObject(i);
			if (!query.isEmpty() && place.getString("name").toLowerCase(RU).startsWith(query)) {
				members.put(new JSONObject().put("GeoObject", geoObject(place)));
			}
		}
		JSONObject meta = new JSONObject().put("request", r.param("geocode", "")).put("found", String.valueOf(members.length())).put("results", String.valueOf(limit));
		JSONObject collection = new JSONObject().put("metaDataProperty", new JSONObject().put("GeocoderResponseMetaData", meta)).put("featureMember", members);
		return new JSONObject().put("response", new JSONObject().put("GeoObjectCollection", collection));
	}

	private static JSONObject geoObject(JSONObject place) throws JSONException {
		String name = place.getString("name");
		String region = place.getString("region");
		String text = place.getString("country") + (region.isEmpty() || region.equals(name) ? "" : ", " + region) + ", " + name;
		JSONObject country = new JSONObject().put("AddressLine", text).put("CountryNameCode", place.getString("country_code"))
				.put("CountryName", place.getString("country"));
		JSONObject locality = new JSONObject().put("LocalityName", name);
		if (region.isEmpty()) {
			country.put("Locality", locality);
		} else {
			JSONObject area = new JSONObject().put("AdministrativeAreaName", region);
			if (place.getString("kind").equals("locality")) {
				area.put("Locality", locality);
			}
			country.put("AdministrativeArea", area);
		}
		JSONObject meta = new JSONObject().put("kind", place.getString("kind")).put("text", text).put("precision", "other")
				.put("AddressDetails", new JSONObject().put("Country", country));
		return new JSONObject().put("metaDataProperty", new JSONObject().put("GeocoderMetaData", meta))
				.put("description", place.getString("description")).put("name", name)
				.put("Point", new JSONObject().put("pos", place.getString("pos")));
	}

	private static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = object.keys(); it.hasNext();) {
			keys.add(it.next());
		}
		return keys;
	}
}
