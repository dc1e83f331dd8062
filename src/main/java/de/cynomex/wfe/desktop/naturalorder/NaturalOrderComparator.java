/*
 * Orders strings by splitting both into alternating runs of digits and of other characters and
 * comparing them run by run. split produces the runs. compare walks both lists in step and returns
 * the first difference, falling back to the number of runs. The two private element classes hold a
 * run's value and compare it either numerically or without regard to case.
 */
package de.cynomex.wfe.desktop.naturalorder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Compares strings in natural order: runs of digits compare by their numeric value, so "K2" comes
 * before "K10". null and "" come first.
 */
public class NaturalOrderComparator implements Comparator<String> {

	@Override
	public int compare(String s1, String s2) {
		List<NaturalOrderComparableElement> elements1 = split(s1);
		List<NaturalOrderComparableElement> elements2 = split(s2);
		// Example: "K2" against "K10" splits into [K, 2] and [K, 10]; the K runs tie, then 2 < 10
		// decides, so "K2" sorts first.
		for (int i = 0; i < elements1.size() && i < elements2.size(); i++) {
			int result = elements1.get(i).compareTo(elements2.get(i));
			if (result != 0) {
				return result;
			}
		}
		// When every shared run is equal, the string with fewer runs comes first, so "K1" precedes
		// "K1a"; null and "" have no runs, come first and tie with each other.
		return Integer.compare(elements1.size(), elements2.size());
	}

	/**
	 * Splits the string into runs of digits and runs of other characters
	 */
	private static List<NaturalOrderComparableElement> split(String s) {
		List<NaturalOrderComparableElement> elements = new ArrayList<>();
		if (s == null) {
			return elements;
		}
		int start = 0;
		while (start < s.length()) {
			boolean digits = Character.isDigit(s.charAt(start));
			int end = start;
			// A run ends where the kind changes between digit and non-digit, e.g. "AB12c" gives
			// AB, 12 and c.
			while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
				end++;
			}
			String part = s.substring(start, end);
			elements.add(digits ? new NumberElement(part) : new TextElement(part));
			start = end;
		}
		return elements;
	}

	private static class NumberElement implements NaturalOrderComparableElement<NumberElement> {

		private final BigInteger value;

		NumberElement(String digits) {
			// BigInteger keeps digit runs of any length exact, with no overflow; leading zeros
			// vanish, so "007" and "7" compare as equal.
			value = new BigInteger(digits);
		}

		@Override
		public Integer getPriority() {
			return 1;
		}

		@Override
		public int compareToInstanceOfSameType(NumberElement o2) {
			return value.compareTo(o2.value);
		}
	}

	private static class TextElement implements NaturalOrderComparableElement<TextElement> {

		private final String text;

		TextElement(String text) {
			this.text = text;
		}

		@Override
		public Integer getPriority() {
			return 2;
		}

		@Override
		public int compareToInstanceOfSameType(TextElement o2) {
			// Case is ignored, so "k2" and "K2" compare as equal.
			return text.compareToIgnoreCase(o2.text);
		}
	}
}
