/*
 * Runs an HTTP agent server named privateAgent with a single route, /acceptedSocket, which passes
 * each accepted-socket notification to the supplied listener through AcceptedSocketHandler.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A server passing accepted socket notifications to a listener.
 */
public class PrivateAgentServer extends HttpAgentServer {

  public PrivateAgentServer(String localAddress, SocketAcceptListener listener) {
    super("privateAgent", localAddress, createHandlerMap(listener));
  }

  private static Map createHandlerMap(SocketAcceptListener listener) {
    Map map = Collections.synchronizedMap(new HashMap(20));
    map.put("/acceptedSocket", new AcceptedSocketHandler(listener));
    return map;
  }

}
