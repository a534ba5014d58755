/*
 * Callback contract for resources and messages, where shouldProcess decides whether a resource is
 * handled.
 */
package com.talnolio.javarebel;

public interface Listener {

  void onResource(Context ctx, Attributes attr) throws LoadException;

  void onMessage(Context ctx, String message) throws LoadException;

  boolean shouldProcess(Context ctx, Attributes attr);

}
