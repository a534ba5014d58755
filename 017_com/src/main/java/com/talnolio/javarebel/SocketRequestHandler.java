package com.talnolio.javarebel;

/**
 * Base class for request handlers that pass requests to a <tt>SocketAcceptListener</tt>.
 */
public abstract class SocketRequestHandler extends ReaderWriterCommand {

  /**
   * The logger is named after the concrete subclass, because getClass() is used.
   */
  protected final RebelLogger log = RebelLogger.getInstance(getClass().getName());

  protected final SocketAcceptListener listener;

  public SocketRequestHandler(SocketAcceptListener listener) {
    this.listener = listener;
  }

}
