/*
 * Part of the stand-in for the school's API server (see ApiServer): the Seminars addresses.
 */
package school.api;

import java.util.Map;

final class Seminars {
	private Seminars() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
	}
}
