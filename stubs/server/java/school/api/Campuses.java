/*
 * Part of the stand-in for the school's API server (see ApiServer): the Campuses addresses.
 */
package school.api;

import java.util.Map;

final class Campuses {
	private Campuses() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
	}
}
