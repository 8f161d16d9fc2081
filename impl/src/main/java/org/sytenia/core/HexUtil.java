package org.sytenia.core;

/**
 * Hex text as the robots' packets carry it: upper-case digits, two for each byte.
 */
public final class HexUtil {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtil() {
	}

	/**
	 * Appends the low size bytes of value, two's complement, as 2 * size digits: -100 with size 1
	 * is 9C.
	 */
	public static void valueToHex(StringBuilder text, int value, int size) {
		for (int shift = size * 8 - 4; shift >= 0; shift -= 4) {
			text.append(DIGITS[(value >> shift) & 0x0f]);
		}
	}

	/**
	 * Reads the hex digits in [start, end) as an unsigned value.
	 */
	public static int hexToValue(String text, int start, int end) {
		int value = 0;
		for (int i = start; i < end; i++) {
			int digit = Character.digit(text.charAt(i), 16);
			if (digit < 0) {
				throw new NumberFormatException("Not a hex digit at " + i + ": " + text);
			}
			value = (value << 4) | digit;
		}
		return value;
	}
}
