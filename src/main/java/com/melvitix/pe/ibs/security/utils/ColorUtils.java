package com.melvitix.pe.ibs.security.utils;

import java.awt.Color;
import java.security.SecureRandom;

/**
 * Colours of the security images, given in settings as "r,g,b" triples.
 */
public class ColorUtils {

	private static SecureRandom secureRandom = new SecureRandom();

	/**
	 * @param colorStr "r,g,b,r,g,b..." with components 0-255
	 * @return one colour per triple; an empty array when the string is null, not a whole number
	 *         of triples or holds a value that is no component
	 */
	public static Color[] toColorArray(String colorStr) {
		if (colorStr == null) {
			return new Color[0];
		}
		String[] parts = colorStr.split(",");
		if (parts.length % 3 != 0) {
			return new Color[0];
		}
		Color[] colors = new Color[parts.length / 3];
		try {
			for (int i = 0; i < colors.length; i++) {
				colors[i] = new Color(Integer.parseInt(parts[3 * i].trim()), Integer.parseInt(parts[3 * i + 1].trim()),
						Integer.parseInt(parts[3 * i + 2].trim()));
			}
		} catch (IllegalArgumentException e) { // not a number, or out of 0-255
			return new Color[0];
		}
		return colors;
	}

	/**
	 * @param colorStr "r,g,b"
	 * @return the colour, or null when the string is no single valid colour
	 */
	public static Color toColor(String colorStr) {
		Color[] colors = toColorArray(colorStr);
		return colors.length == 1 ? colors[0] : null;
	}

	/**
	 * @return a colour whose components lie at random between from and to (each at most 255)
	 */
	public static Color getRandColor(int from, int to) {
		from = Math.min(from, 255);
		to = Math.min(to, 255);
		int range = Math.max(to - from, 1);
		return new Color(from + secureRandom.nextInt(range), from + secureRandom.nextInt(range),
				from + secureRandom.nextInt(range));
	}
}
