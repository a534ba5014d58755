package com.talnolio.javarebel;

import java.io.File;

public abstract class ReloadSource {
  
  /**
   * Copies the contents of this source to <code>dest</code>.
   * 
   * @param dest the destination
   */
  public abstract void copyTo(File dest);
  
  /**
   * Can be null, as ServletContextSource shows.
   */
  public abstract String getPath2();
  
}
