/*
 * Writes a character sequence's string form to a StringWriter and returns the writer for chaining.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Utility methods for {@link StringWriter}.
 * 
 */
public class StringWriterUtil {
	
	public static StringWriter write(StringWriter sw, CharSequence cs) throws IOException {
		sw.write(String.valueOf(cs));
		return sw;
	}

}
