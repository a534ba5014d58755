/*
 * Callbacks told whether a server status check succeeded.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

public interface ServerStatusAction {

  void onServerResponse();

  void onServerError();

}
