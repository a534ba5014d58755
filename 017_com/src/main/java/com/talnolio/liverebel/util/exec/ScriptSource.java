/*
 * Abstraction a Script delegates to for checking, reading and writing its body.
 */
package com.talnolio.liverebel.util.exec;

import java.io.File;
import java.io.IOException;

public interface ScriptSource {

  public boolean isValidSource();

  public String getSource() throws IOException;

  public boolean fillFile(File destFile) throws IOException;
}
