package com.talnolio.jrebelbase;

public interface StackTraceSource {
  
  /**
   * The caller chooses how many frames are wanted through depth.
   */
  public StackTraceElement[] jrGetStackTrace(int depth);

}
