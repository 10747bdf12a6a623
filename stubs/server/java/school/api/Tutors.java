/*
 * Part of the stand-in for the school's API server (see ApiServer): the Tutors addresses.
 */
package school.api;

import java.util.Map;

final class Tutors {
	private Tutors() {
	}

	static void register(Map<String, ApiServer.Endpoint> routes) {
	}
}
