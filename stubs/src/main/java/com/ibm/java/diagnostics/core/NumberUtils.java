/*
 * Stand-in for the plug-in host's number helpers (the host is not served). toLong reads what
 * toHexStringAddr and toHexString print ("0x" and hex digits) and plain decimal numbers; words and
 * hex without "0x" are refused.
 */
package com.ibm.java.diagnostics.core;

public class NumberUtils {
	public static long toLong(String s) throws NumberUtilsException {
		try {
			if (s.startsWith("0x") || s.startsWith("0X")) {
				return Long.parseUnsignedLong(s.substring(2), 16);
			}
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new NumberUtilsException("\"" + s + "\" is not a number: give a decimal number or 0x and hex digits");
		}
	}

	/** An address: 0x and 16 hex digits. */
	public static String toHexStringAddr(long address) {
		return String.format("0x%016x", address);
	}

	public static String toHexString(long value) {
		return "0x" + Long.toHexString(value);
	}

	public static String toHexString(int value) {
		return "0x" + Integer.toHexString(value);
	}

	public static String toHexString(short value) {
		return "0x" + Integer.toHexString(value & 0xffff);
	}

	/** The bits of a double, in hex. */
	public static String toString(double value) {
		return toHexString(Double.doubleToRawLongBits(value));
	}

	/** The bits of a float, in hex. */
	public static String toString(float value) {
		return toHexString(Float.floatToRawIntBits(value));
	}

	/** A byte count in the largest unit that keeps it at least 1, e.g. 1536 gives "1.5 KB". */
	public static String humanize(long bytes) {
		String[] units = { "bytes", "KB", "MB", "GB", "TB", "PB", "EB" };
		double value = bytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " bytes" : String.format("%.1f %s", value, units[unit]);
	}
}
