package com.talnolio.javarebel;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Interface to be implemented by a class responsible for sending messages to
 * another application.
 */
public interface AgentConnection {
  
  /**
   * Every operation may throw any Exception, so callers must handle a failure at each step.
   */
  void connect(URI uri) throws Exception;

  void start() throws Exception;

  void sendPair(String label, String line) throws Exception;

  void stop() throws Exception;

  void flush() throws Exception;

  String requestFromAddress(InetSocketAddress targetAddress,
                              int targetPort,
                              String validHttp) throws Exception;

  void sendWithUri(String msgJson, URI agentUri) throws Exception;

  void send(String msgJson) throws Exception;
}
