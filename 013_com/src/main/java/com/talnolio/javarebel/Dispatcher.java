package com.talnolio.javarebel;

/**
 * Opens and closes connections for resource requests.
 */
public interface Dispatcher {

  /**
   * Opens a connection for the given request.
   * @param request the requested resource
   * @param timeout the timeout
   * @return the opened connection
   * @throws ResourceException if the connection cannot be opened
   */
  HttpConnection openStream(ResourceRequest request, long timeout) throws ResourceException;

  /**
   * Closes a connection opened by this dispatcher.
   *
   * @param con the connection to be closed
   */
  void closeStream(HttpConnection con);

  /**
   * @return connection params of this dispatcher.
   */
  ConnectionParams getSource();

}
