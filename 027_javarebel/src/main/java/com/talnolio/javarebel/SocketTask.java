/*
 * Runnable base whose run calls the subclass's serve and stores any IOException in the
 * package-visible failure field instead of letting it escape; other exceptions still propagate out
 * of run.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.Socket;

/**
 * Runnable socket task that keeps the IOException it fails with.
 */
public abstract class SocketTask
  implements Runnable
{
  private Socket socket;

  protected final void setSocket(Socket socket)
  {
    this.socket = socket;
  }

  protected final Socket getSocket()
  {
    return socket;
  }

  public abstract void serve() throws IOException;

  IOException failure;

  public void run()
  {
    try
    {
      serve();
    }
    catch (IOException e)
    {
      failure = e;
    }
  }
}
