/*
 * Holds a named script, its ScriptSource and a timeout in milliseconds, handing validity checks,
 * reading and file writing to the source; getTimeout falls back to one hour while no positive
 * timeout is set.
 */
package com.talnolio.liverebel.util.exec;

import java.io.File;
import java.io.IOException;

public class Script {
  
  private static final long DEFAULT_TIMEOUT = 3600000; //1 hour
  private final String name;
  private final ScriptSource source;
  /**
   * -1 marks the timeout as unset, and any value of zero or below reads as the default.
   */
  private long timeout = -1;

  public Script(String name, ScriptSource source) {
    this.name = name;
    this.source = source;
  }
  
  public Script(String name, ScriptSource source, long timeout) {
    this.name = name;
    this.source = source;
    this.timeout = timeout;
  }

  public boolean hasValidSource() {
    return source.isValidSource();
  }

  public String getSourceString() throws IOException {
    return source.getSource();
  }

  public String getName() {
    return name;
  }
  
  public long getTimeout() {
    return timeout > 0 ? timeout : DEFAULT_TIMEOUT;
  }
  
  public boolean fillFile(File file) throws IOException {
    return source.fillFile(file);
  }

  public String toString() {
    return "Script: " + name + " [timeout = "+timeout+"ms, s = " + source + "" ;
  }
  
  /**
   * Takes effect only while the current timeout is not positive, and a non-positive argument
   * becomes one hour. Example: after new Script(n, s), setTimeout(0) stores 3600000 and a later
   * setTimeout(5000) is ignored.
   */
  public void setTimeout(long timeout) {
    if (this.timeout <= 0) {
      if (timeout <= 0) {
        timeout = DEFAULT_TIMEOUT;
      }
      this.timeout = timeout;
    }
  }

} //class
