/*
 * Part of the stand-in for the school's API server (see ApiServer): the Forms addresses.
 */
package school.api;

import java.util.Map;

final class Forms {
	private Forms() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
	}
}
