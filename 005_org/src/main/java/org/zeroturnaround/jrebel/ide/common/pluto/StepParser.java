/*
 * Tokenizes text with one regular expression. Each call to next resumes the shared matcher's find
 * from where the last match ended and reports which alternative matched, as a Result holding the
 * type, the captured text and the start offset. Newlines and stray braces match no alternative and
 * are skipped. Calls must go in order on one instance, since the matcher keeps the position.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits text into steps.
 */
public class StepParser {
	// headings of levels 4 to 1, code inside {{{ }}} or a line of plain text
	private final static Pattern PARSER = Pattern.compile("====([^=\\n]*)====|===([^=\\n]*)===|==([^=\\n]*)==|=([^=\\n]*)=|(?s)\\{{3}(.*?)\\}{3}|([^\\{\\}\\n]+)");

	/**
	 * Each constant names the capturing group it reads, and value order is group order. So more
	 * '=' signs mean a deeper level.
	 */
	public static enum Type {
		LEVEL4(1),
		LEVEL3(2),
		LEVEL2(3),
		LEVEL1(4),
		CODE(5),
		TEXT(6);

		private final int groupIndex;

		protected int getGroupIndex() {
			return groupIndex;
		}

		Type(int groupIndex) {
			this.groupIndex = groupIndex;
		}
	}

	public final static class Result {
		private final Type type;
		private final String text;
		private final int pos;

		private Result(Type type, String text, int pos) {
			this.type = type;
			this.text = text;
			this.pos = pos;
		}

		public int getPos() {
			return pos;
		}

		public Type getType() {
			return type;
		}

		public String getText() {
			return text;
		}

		@Override
		public String toString() {
			return type + "(pos:" + pos + ',' + text + ')';
		}
	}

	private final String text;
	private final Matcher matcher;

	public StepParser(String text) {
		if (text == null) {
			throw new NullPointerException("Text is null");
		}
		this.text = text;
		this.matcher = PARSER.matcher(text);
	}


	public Result next() {
		if (matcher.find()) {
			Result result = null;
			for (Type t : Type.values()) {
				String text = matcher.group(t.getGroupIndex());
				if (text != null) {
					// pos is the start of the captured group, after the opening marks: "== A =="
					// yields LEVEL2 with text " A " at pos 2.
					result = new Result(t, text, matcher.start(t.getGroupIndex()));
					break;
				}
			}
			if (result == null) {
				throw new IllegalArgumentException("Can't find pattern, contact developer [" + text + ']');
			}
			return result;
		} else {
			return null;
		}
	}

}
