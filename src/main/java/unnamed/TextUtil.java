package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {
	
	private static char[] separators = {' ', '\t', '/', '-', '_', '.', ',', ';', ':', '!', '?', '(', ')', '[', ']', '{', '}', '|', '&', '=', '<', '>', '+'};
	private static char[] sentenceEnders = {'.', '!', '?', ':', '"', '\''};

	/**
	 * Splits the given string into an array of strings at each '|' character.
	 * @param str the string to split
	 * @param separator not used; the string is always split at '|'
	 * @return the array of strings with the separator removed, or null for a null or empty string
	 */
	public static String[] split(String str, char separator) {
		if (str != null && str.length() > 0) {
			Vector chunks = new Vector();
			int j = 0;
			for (int i = -1; (i = str.indexOf('|', i + 1)) >= j; j = i + 1) {
				chunks.addElement(str.substring(j, i));
			}
			String remaining;
			if ((remaining = str.substring(j)).length() > 0) {
				chunks.addElement(remaining);
			}
			String[] elements = new String[chunks.size()];
			for (int i = 0; i < elements.length; i++) {
				elements[i] = (String) chunks.elementAt(i);
			}
			
			return elements;
		} else {
			return null;
		}
	}

	/**
	 * Is there text at all?
	 * @param text the string to test
	 * @return true if there is text, false if not
	 */
	public static boolean hasText(String text) {
		return (text != null && text.trim().length() > 0);
	}

	/**
	 * Goes through text and adds linebreaks as needed to fit within a certain pixel width
	 * @param text the string of characters to wrap
	 * @param width the maximum pixel width per line
	 * @param font the font to use when measuring flowed line length
	 * @return the vector with the lines
	 */
	public static Vector wrapText(String text, int width, Font font) {
		Vector lines = new Vector();
		
		if (hasText(text) == false) {
			lines.addElement("");
			return lines;
		}
		
		text = text.replace('\t', ' ');

		// put some alternative CR-LFs in there
		text = text.replace('\r', '|');
		text = text.replace('\n', '|');

		boolean hasMore = true;
		int lineStart = 0;
		int lineEnd = 0;
		int w = 0;

		while (hasMore) {
			lineEnd = text.indexOf("|", lineStart);

			if (lineEnd < 0) {
				lineEnd = text.length();
				hasMore = false;
			}

			String currentLine = text.substring(lineStart, lineEnd);
			while (currentLine != null) {
				// No need to scan and scroll the text if the size of the
				// source is shorter than the destination width. A line takes at least
				// one character, so it always gets shorter
				w = Math.max(1, fitLength(width, font, currentLine, 0));
				
				if (currentLine.length() <= w) {
					lines.addElement(currentLine);
					break;
				} else {
					// Look at the character where the line would be cut
					char c = currentLine.charAt(w);

					if (containsChar(c, separators) && !containsChar(c, sentenceEnders)) {
						// If we're at a separator char, use this as splitting point
						lines.addElement(currentLine.substring(0, w));
						
						// Continue after the splitting point, skipping a space
						if (c == ' ') {
							currentLine = currentLine.substring(w + 1);
						} else {
							currentLine = currentLine.substring(w);
						}

					} else {
						// Scroll back to a separator character
						int x = lastIndexOfAny(currentLine, w - 1, separators);
						if (x > 0) {
							// woah, a good point to break
							if (currentLine.charAt(x) == ' ') {
								lines.addElement(currentLine.substring(0, x));
							} else {
								lines.addElement(currentLine.substring(0, x + 1));
							}

							currentLine = currentLine.substring(x + 1);
						} else {
							// Just split at the end of the size
							lines.addElement(currentLine.substring(0, w));
							currentLine = currentLine.substring(w);
						}
					}
				}
			}

			lineStart = lineEnd + 1;
		}

		return lines;
	}

	/**
	 * Checks if a string contains a character from a given list of characters
	 * @param c the character to look for
	 * @param list the list of characters to search in
	 * @return true if it is one of these chars, false otherwise
	 */
	private static boolean containsChar(char c, char[] list) {
		int i = list.length - 1;

		for (; i >= 0; i--) {
			if (list[i] == c) {
				break;
			}
		}

		// Found it if this index is not negative
		return i >= 0;
	}

	/**
	 * Scroll back from a certain position until you find any one of the given characters,
	 * or until you hit negative index (i.e. the beginning)
	 * @param text The text to scroll in
	 * @param beginAt The index where to start scrolling backwards
	 * @param chars The characters to search for
	 * @return index of found character, or -1 if none was found
	 */
	private static int lastIndexOfAny(String text, int beginAt, char[] chars) {
		if (text == null || chars == null || chars.length == 0 || beginAt < 0 || beginAt >= text.length()) {
			return -1;
		}
		
		for (int i = beginAt; i >= 0; i--) {
			if (containsChar(text.charAt(i), chars)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Gets the length of the longest prefix of the text whose width does not exceed
	 * the given width
	 * @param width the maximum width of the given length
	 * @param font the font to use to measure the text
	 * @param text what to measure
	 * @param offset not used
	 * @return the number of characters fitting in the given width
	 */
	private static int fitLength(int width, Font font, String text, int offset) {
		if (text == null) {
			return 0;
		}

		int textLength = text.length();
		if (textLength == 0) {
			return 0;
		}

		// Use one width for all calls to substringWidth
		// and stringWidth in this function
		int w = width;
		int tx = 0;
		int lo = 0;
		int hi = textLength;
		int mid = Math.max(textLength >> 1, 0);
		
		if (font.stringWidth(text) <= w) {
			// The entire length of the string fits
			// Return the last index immediately
			return textLength;
		} else {
			// Binary search for the split point
			while (lo < hi) {
				tx = font.substringWidth(text, 0, mid);

				if (tx > w) {
					// Line width is above desired width, scroll back and try again
					hi = mid - 1;
				} else if (tx >= w) {
					// Exact fit
					return mid;
				} else {
					lo = mid;
				}

				if (lo >= hi) {
					mid = hi;
					break;
				} else {
					mid = (lo + hi >> 1) + 1;
				}
			}
		}

		return mid;
	}

}
