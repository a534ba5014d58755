/*
 * Orders plugins by name with String.compareTo, putting null names before any non-null name and
 * treating two null names as equal.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

import org.zeroturnaround.javarebel.Plugin;

final class PluginNameComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		String name1 = ((Plugin) o1).getName();
		String name2 = ((Plugin) o2).getName();
		if (name1 == null && name2 == null) {
			return 0;
		} else if (name1 == null) {
			return -1;
		} else if (name2 == null) {
			return 1;
		}
		return name1.compareTo(name2);
	}
}
