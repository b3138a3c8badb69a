/*
 * A single null-tolerant join; for example, concat(null, "ab") returns "ab".
 */
package lib.util.text.helper;

public class StringHelper {

	/**
	 * The two texts one after the other; a null part counts as empty.
	 */
	public static String concat(String first, String second) {
		return (first != null ? first : "") + (second != null ? second : "");
	}
}
