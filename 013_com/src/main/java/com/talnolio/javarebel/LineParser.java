package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a comma-separated value such as "a=1;p=x, b". Each element is the leading
 * name=value pair of its ';'-separated part; commas inside double quotes do not split.
 */
public class LineParser extends NameValuePair {

	public LineParser(String name, String value) {
		super(name, value);
	}

	public static LineParser[] parseLines(String value) {
		List res = new ArrayList();
		if (value != null) {
			boolean quoted = false;
			int from = 0;
			for (int i = 0; i <= value.length(); i++) {
				if (i == value.length() || (value.charAt(i) == ',' && !quoted)) {
					List pairs = new NameValueParser().parse(value.substring(from, i), ';');
					if (!pairs.isEmpty()) {
						NameValuePair first = (NameValuePair) pairs.get(0);
						res.add(new LineParser(first.getName(), first.getValue()));
					}
					from = i + 1;
				} else if (value.charAt(i) == '"') {
					quoted = !quoted;
				}
			}
		}
		return (LineParser[]) res.toArray(new LineParser[res.size()]);
	}
}
