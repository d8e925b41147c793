/*
 * String helpers: a null-or-empty test and a split on a literal delimiter.
 */
package bof.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Splits on the literal delimiter, keeping empty parts.
	 */
	public static List<String> split(String str, String delimiter) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		// indexOf treats the delimiter literally, not as a regex; e.g. "a,,b," split on "," gives
		// [a, , b, ], and a string without the delimiter gives a one-element list of itself.
		while ((index = str.indexOf(delimiter, start)) != -1) {
			parts.add(str.substring(start, index));
			start = index + delimiter.length();
		}
		parts.add(str.substring(start));
		return parts;
	}
}
