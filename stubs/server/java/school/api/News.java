/*
 * Part of the stand-in for the school's API server (see ApiServer): the News addresses.
 */
package school.api;

import java.util.Map;

final class News {
	private News() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
	}
}
