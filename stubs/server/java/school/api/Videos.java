/*
 * Part of the stand-in for the school's API server (see ApiServer): the Videos addresses.
 */
package school.api;

import java.util.Map;

final class Videos {
	private Videos() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
	}
}
