/*
 * A static counter starting at three is decremented by each count() call from injected code, and
 * the call that brings it to exactly zero fires the server running event.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import java.util.Arrays;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;

/**
 * Fires the server running event once it has been counted down three times.
 */
public class ServerRunningLatch {

  private static int counter = 3;

  public synchronized static void count() {
    counter--;

    Logger logger = LoggerFactory.getInstance();
    if (logger.isTraceEnabled()) {
      logger.trace("Glassfish, ServerRunningLatch counter = " + counter + ", touched" +
          " from: " + Arrays.toString(Thread.currentThread().getStackTrace()));
    }

    // Later calls push the counter below zero and never fire again; an error while firing is
    // logged, not thrown.
    if (counter == 0) {
      try {
        ServerIntegrationFactory.getInstance().fireServerRunning();
      } catch (Throwable e) {
        logger.errorEcho(e);
      }
    }
  }

}
