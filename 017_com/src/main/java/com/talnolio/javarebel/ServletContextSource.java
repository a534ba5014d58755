/*
 * Application source over a servlet context's virtual resources; copying unpacks them entry by
 * entry, and reporting no path skips the cache-location check.
 */
package com.talnolio.javarebel;

import java.io.File;

class ServletContextSource extends AppSource
{
  private final VirtualResourceSource appSource;

  public ServletContextSource(VirtualResourceSource appSource)
  {
    this.appSource = appSource;
  }

  public void copyTo(File dest)
  {
    ResourceFactory.unpackTo(this.appSource, dest);
  }

  public String getPath2()
  {
    return null;
  }

  public String toString()
  {
    return "ServletContext";
  }
}
