package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

/**
 * NameValueParser allows parsing of string/value pairs in the form of:
 * <br><br>
 * name1 = value1, name2 = value2, ...
 * <br><br>
 */
public class NameValueParser {
	/**
	 * Character array that is parsed
	 */
	private char[] text = null;

	/**
	 * Current position in the string array
	 */
	private int position = 0;

	/**
	 * Maximum position in the string aray
	 */
	private int limit = 0;

	/**
	 * Start position of the current token
	 */
	private int tokenStart = 0;

	/**
	 * End position of the current token
	 */
	private int tokenEnd = 0;

	/**
	 * Does the string array have more elements
	 */
	private boolean hasMore() {
		return position < limit;
	}

	/**
	 * Trims whitespace from [tokenStart, tokenEnd) and, if allowQuotes, strips one surrounding
	 * pair of quotes. Trimming never moves tokenEnd below tokenStart, so a blank token gives ""
	 * rather than null.
	 */
	private String readToken(boolean allowQuotes) {
		// Trim leading whitespace
		while (tokenStart < tokenEnd && Character.isWhitespace(text[tokenStart])) {
			tokenStart++;
		}

		// Trim trailing whitespace
		while (tokenEnd > tokenStart && Character.isWhitespace(text[tokenEnd - 1])) {
			tokenEnd--;
		}

		// Trim quotes only when allowQuotes is true and quotes surround
		// the token for sure
		if (allowQuotes
		 && tokenEnd - tokenStart >= 2
		 && text[tokenStart] == '"'
		 && text[tokenEnd - 1] == '"') {
			// Only the outer pair is removed and inner escapes are kept, so "a\"b" gives a\"b. A
			// lone " is left as is because the length must be at least 2.
			tokenStart += 1;
			tokenEnd -= 1;
		}
		String res = null;

		if (tokenEnd >= tokenStart) {
			res = new String(text, tokenStart, tokenEnd - tokenStart);
		}
		return res;
	}

	private boolean containsChar(char ch, char[] c) {
		boolean found = false;

		for (int i = 0; i < c.length; i++) {
			if (ch == c[i]) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Reads a string token and stops before the first occurance of any of the
	 * delimiter characters.
	 */
	private String readUntil(char[] delimiterChars) {
		tokenStart = position;
		tokenEnd = position;

		// Stops on the delimiter without consuming it, or at limit. The caller inspects
		// text[position] to decide what follows.
		while (hasMore() && !containsChar(text[position], delimiterChars)) {
			tokenEnd++;
			position++;
		}
		return readToken(false);
	}

	/**
	 * Reads a string token and stops before the first occurance of any of the
	 * delimiter characters *unless* the value is quoted. The quote character
	 * can be escaped.
	 */
	private String readQuotedUntil(char[] delimiterChars) {
		tokenStart = position;
		tokenEnd = position;
		boolean inQuotes = false;
		boolean previousBackslash = false;

		while (hasMore()) {
			char next = text[position];

			// A delimiter inside an open quote does not end the value, so x="1,2",y=3 keeps 1,2 as
			// one value.
			if (!inQuotes && containsChar(next, delimiterChars)) {
				break;
			}

			// Only toggle quoted mode when quote is not escaped
			if (!previousBackslash && next == '"') {
				inQuotes = !inQuotes;
			}

			// A backslash escapes the next character unless it is escaped itself
			// Note that the quoted token will always contain the escaping backslashes!
			previousBackslash = !previousBackslash && next == '\\';

			// With \\" the second backslash is itself escaped, so the following quote still
			// toggles quoted mode.
			tokenEnd++;
			position++;
		}
		return readToken(true);
	}

	/**
	 * Create a list of name/value pairs from the string. The name/value pairs allows quotes
	 * for wrapping the value string.
	 * @param expression Name/value string in the form of name1="value1", name2="value2"
	 * @param delimiter The delimiter to use in splitting the string
	 * @return A list of name/value pairs
	 */
	public List parse(String expression, char delimiter) {
		if (expression == null) return new ArrayList();
		return parse(expression.toCharArray(), delimiter);
	}
	
	/**
	 * Create a list of name/value pairs from the string. The name/value pairs allows quotes
	 * for wrapping the value string.
	 * @param expression Name/value string in the form of name1="value1", name2="value2"
	 * @param delimiter The delimiter to use in splitting the string
	 * @return A list of name/value pairs
	 */
	public List parse(char[] expression, char delimiter) {
		if (expression == null) return new ArrayList();
		return parse(expression, 0, expression.length, delimiter);
	}

	/**
	 * Create a list of name/value pairs from the string. The name/value pairs allows quotes
	 * for wrapping the value string.
	 * @param expression Name/value string in the form of name1="value1", name2="value2"
	 * @param delimiter The delimiter to use in splitting the string
	 * @return A list of name/value pairs
	 */
	public List parse(char[] expression, int start, int end, char delimiter) {
		// The input and cursor are kept in instance fields, so one instance must not run two
		// parses at once. end is exclusive and must not exceed expression.length.
		if (expression == null)
			return new ArrayList();

		List res = new ArrayList();

		text = expression;
		position = start;
		limit = end;

		String name = null;
		String value = null;
		
		while (hasMore()) {
			// parse attribute name
			name = readUntil(new char[] {'=', delimiter});
			value = null;

			// check attribute assign
			if (hasMore() && text[position] == '=') {
				position++;	// skip the equals sign
				// We allow quotes in the value token but do not
				// require them so parsing "" around values is not
				// mandatory.
				value = readQuotedUntil(new char[] {delimiter});
			}

			// skip the delimiter
			if (hasMore() && text[position] == delimiter) {
				position++;
			}

			// If we read an non-empty name and/or value, then we add
			// the name/value pair to the result list
			if (name != null) {
				// name is never null here. Pairs with an empty name and no value are dropped, so
				// ", ," adds nothing, while "=x" adds an empty name with "x".
				if (!name.equals("") || value != null) {
					res.add(new NameValuePair(name, value));
				}
			}
		}
		return res;
		}
}
