package com.talnolio.javarebel;

/**
 * extends {@link NameValuePair} with the ability to format it as a
 * <code>&lt;name&gt; ': ' &lt;value&gt;</code> line and with a flag that is
 * set by the three-argument constructor.
 */
public final class NameValueLine extends NameValuePair {

	private boolean flagged = false;

	public NameValueLine() {
		this(null, null);
	}

	public NameValueLine(String name, String str_value) {
		super(name, str_value);
	}

	public NameValueLine(String name, String str_value, boolean pFlagged) {
		super(name, str_value);
		flagged = pFlagged;
	}

	public final String format() {
		// A null name or value prints as empty, and the line always ends with CRLF. Name "a" with
		// a null value gives "a: \r\n".
		return (null == getName() ? "" : getName()) + ": "
				+ (null == getValue() ? "" : getValue()) + "\r\n";
	}

	public final String toString() {
		return format();
	}

	public final boolean isFlagged() {
		return flagged;
	}

}
