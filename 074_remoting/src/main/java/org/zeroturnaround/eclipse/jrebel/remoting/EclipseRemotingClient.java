package org.zeroturnaround.eclipse.jrebel.remoting;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The remoting session of this Eclipse run. Every transaction sends the session id; a server that
 * has not seen it asks for a full synchronization, so a new id forces one.
 */
public class EclipseRemotingClient {

  public static volatile String sessionId = "Eclipse " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());

  private EclipseRemotingClient() {
  }
}
