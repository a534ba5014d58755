/*
 * Declares setting a Spring reloader callback and reading or replacing a list of adapters.
 */
package org.zeroturnaround.javarebel.spring;

import java.util.List;

public interface JrMetroServletDelegate {
  public void setSpringReloader(Runnable reloaderRunnable);
  public void updateAdapters(List<?> adapters);
  public List<?> getAdapters();
}
