/*
 * Reload source over a servlet context: copying delegates to SourceFactory.copyServletContextTo,
 * and with no filesystem path getPath2 returns null.
 */
package com.talnolio.javarebel;

import java.io.File;

class ServletContextSource extends ReloadSource {
  
  private final VirtualSource context;
  
  public ServletContextSource(VirtualSource context) {
    this.context = context;
  }
  
  @Override
  public void copyTo(File dest) {
    SourceFactory.copyServletContextTo(context, dest);
  }
  
  @Override
  public String getPath2() {
    return null;
  }
  
  @Override
  public String toString() {
    return "ServletContext";
  }
}
