/*
 * Backs a script with an in-memory string. getSource returns the string as given, the source is
 * valid when it is non-null, and fillFile hands the file and text to cz, reporting true when that
 * call returns.
 */
package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.javarebel.cz;
import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;

public class StringScriptSource implements ScriptSource {

	private final String source;
	
	public StringScriptSource(String source) {
		this.source = source;
	}
	
	public String getSource() {
		return source;
	}

	public boolean fillFile(File file) throws IOException {
		cz.a_10(file, source);
		return true;
	}

	public boolean isValidSource() {
		return source != null;
	}

}
