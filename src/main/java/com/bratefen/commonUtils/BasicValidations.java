package com.bratefen.commonUtils;

public class BasicValidations {

	/**
	 * @return true if s is a dotted-quad IPv4 address, four decimal numbers 0-255
	 */
	public static boolean isIPv4(String s) {
		if (s == null)
			return false;
		String[] parts = s.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts) {
			if (part.isEmpty() || part.length() > 3)
				return false;
			for (int i = 0; i < part.length(); i++)
				if (part.charAt(i) < '0' || part.charAt(i) > '9')
					return false;
			if (Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}
}
