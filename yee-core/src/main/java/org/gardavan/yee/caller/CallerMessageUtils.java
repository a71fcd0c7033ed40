/*
 * Encodes data type names for the wire and decodes them again. A call's type becomes "c.[type]"
 * and its response appends ".r". unwrap() strips these markers so listeners see the bare type. The
 * brackets are reserved, so validateDataType() keeps user types from clashing with them.
 */
package org.gardavan.yee.caller;

import org.apache.commons.lang3.Validate;

public abstract class CallerMessageUtils {
	public final static char DATATYPE_WRAP_BEGIN = '[';

	public final static char DATATYPE_WRAP_END = ']';

	public final static String CALL_DATATYPE_PREFIX = "c.";

	public final static String REP_DATATYPE_SUFFIX = ".r";

	/**
	 * Null or empty fails in Validate.notEmpty; a type such as "[a" or "b]" is refused because its
	 * end char would be taken as a wrap char.
	 */
	public static void validateDataType(String dataType) {
		Validate.notEmpty(dataType, "dataType is empty!");
		if (dataType.charAt(0) == DATATYPE_WRAP_BEGIN
				|| dataType.charAt(dataType.length() - 1) == DATATYPE_WRAP_END) {
			throw new IllegalArgumentException("Char '" + DATATYPE_WRAP_BEGIN
					+ "' and '" + DATATYPE_WRAP_END + "' is reserved!");
		}
	}

	public static String wrap(String dataType) {
		return String.format("%s%s%s", DATATYPE_WRAP_BEGIN, dataType,
				DATATYPE_WRAP_END);
	}

	/**
	 * An already bracketed type only gets the prefix, so both "[foo]" and "foo" become "c.[foo]".
	 */
	public static String callWrap(String dataType) {
		if (dataType.charAt(0) == DATATYPE_WRAP_BEGIN) {
			return String.format("%s%s", CALL_DATATYPE_PREFIX, dataType);
		}
		return String.format("%s[%s]", CALL_DATATYPE_PREFIX, dataType);
	}

	public static boolean isCall(String dataType) {
		if (dataType.startsWith(CALL_DATATYPE_PREFIX)) {
			return true;
		}
		return false;

	}

	public static String responseWrap(String dataType) {
		return String.format("%s%s", dataType, REP_DATATYPE_SUFFIX);
	}

	public static boolean isResponse(String dataType) {
		if (dataType.endsWith(REP_DATATYPE_SUFFIX)) {
			return true;
		}
		return false;
	}

	/**
	 * Example: "c.[foo].r" gives begin 3 and end 9-3=6, so "foo". "[foo]" gives "foo". "foo" has
	 * no markers and is returned unchanged.
	 */
	public static String unwrap(String dataType) {
		int begin = 0;
		int end = dataType.length();
		// call and response markers also strip the adjacent wrap char
		if (isCall(dataType)) {
			begin += CALL_DATATYPE_PREFIX.length() + 1;
		} else if (dataType.charAt(0) == DATATYPE_WRAP_BEGIN) {
			begin += 1;
		}
		if (isResponse(dataType)) {
			end -= REP_DATATYPE_SUFFIX.length() + 1;
		} else if (dataType.charAt(end - 1) == DATATYPE_WRAP_END) {
			end -= 1;
		}
		if (begin == 0 && end == dataType.length()) {
			return dataType;
		}
		return dataType.substring(begin, end);
	}
}
