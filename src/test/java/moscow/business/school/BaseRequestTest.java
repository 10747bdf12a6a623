/*
 * Posts the consultation form twice through BaseRequest with the same "json" and "device" headers
 * that Functions.getApiJsonString sends, then checks through ApiServer.data what the test API
 * stored. The second post must carry the session cookie the first reply set, built from the first
 * order's id.
 */
package moscow.business.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import school.api.ApiServer;

/** The form post: headers and fields reach the API, and the session cookie it sets is sent back. */
@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {

	/**
	 * Each call builds a new BaseRequest on the same context and returns the response body as a
	 * string.
	 */
	private static String post(Context context, String name) throws Exception {
		BaseRequest request = new BaseRequest(context, BaseRequest.METHOD_POST);
		request.addHeader("json", Functions.getEncodedRequestInfo(context));
		request.addHeader("device", "" + Functions.getScreenSizeId(context));
		request.addBodyParameter("name", name);
		request.addBodyParameter("email", "ivan@example.com");
		return request.start("http://academy.example/api/consultation.json");
	}

	@Test
	public void postSendsFieldsAndHeadersAndKeepsTheSessionCookie() throws Exception {
		Screens.server();
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("ok", new JSONObject(post(context, "Иван")).getString("status"));
		assertEquals("ok", new JSONObject(post(context, "Пётр")).getString("status"));

		JSONArray orders = ApiServer.data("forms").getJSONArray("orders");
		JSONObject first = orders.getJSONObject(0), second = orders.getJSONObject(1);
		assertEquals("Иван", first.getJSONObject("fields").getString("name"));
		assertEquals("android", first.getJSONObject("request_info").getString("platform"));
		// The first post has no cookie to send yet.
		assertFalse(first.has("cookie"));
		// A cookie set by the first reply reaches a second, separate request on the same context.
		assertEquals("SESSmbs=" + first.getInt("id"), second.getString("cookie"));

		// A post with no headers and no fields gets an "errors" reply, not the "ok" status.
		assertTrue(new JSONObject(new BaseRequest(context, BaseRequest.METHOD_POST).start("http://academy.example/api/consultation.json")).has("errors"));
	}
}
