/*
 * Part of the stand-in for the school's API server (see ApiServer): the Events addresses.
 */
package school.api;

import java.util.Map;

final class Events {
	private Events() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
	}
}
