package com.talnolio.javarebel;

/*
 * Receives web module info updates for a servlet context.
 *
 * @see HostRegistry#addApplicationListener
 */
public interface WebModuleLike {

  /*
   * Called when a root or the context path of the servlet context is
   * registered with its host.
   */
  public void onInfoUpdated(WebModuleInfo info);

}
