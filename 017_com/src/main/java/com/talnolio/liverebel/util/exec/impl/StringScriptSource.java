/*
 * Script source holding its text in memory; it counts as valid whenever that text is non-null.
 */
package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.javarebel.dh;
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

  public boolean isValidSource() {
    return source != null;
  }

  public boolean fillFile(File destFile) throws IOException {
    dh.a_10(destFile, source);
    // Returns true whenever dh.a_10 completes without an exception.
    return true;
  }
}
