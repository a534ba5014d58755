/*
 * Backs a script with a plain file path, valid only if the file exists at call time. Reading and
 * filling are delegated to cz, and fillFile reports true whenever no exception escapes.
 */
package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.javarebel.cz;
import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;

public class FileScriptSource implements ScriptSource {

	private final File file;
	
	public FileScriptSource(File file) {
		this.file = file;
	}
	
	public String getSource() throws IOException {
		return cz.a_8(file);
	}

	public boolean fillFile(File file) throws IOException {		
		cz.a_4(this.file, file);
		return true;
	}

	public boolean isValidSource() {
		return file.exists();
	}
}
