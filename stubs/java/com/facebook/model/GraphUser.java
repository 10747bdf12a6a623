// Stand-in for the Facebook SDK's GraphUser: a signed-in user as the JSON object of the Graph API's
// /me answer. A test makes one with a lambda: GraphUser user = () -> userJson;
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {
    JSONObject getInnerJSONObject();
}
