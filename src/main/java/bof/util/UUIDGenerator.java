package bof.util;

import java.util.UUID;

public class UUIDGenerator {
	/**
	 * A new unique id of 32 hexadecimal characters.
	 */
	public static String generate() {
		// The 36-character UUID form loses its four dashes here.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
