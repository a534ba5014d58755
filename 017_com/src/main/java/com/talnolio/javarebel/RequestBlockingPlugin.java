/*
 * Stops request processing in the application's servlet contexts for the duration of a reload.
 * beforeReload stores the contexts in a field, blocks each one, then waits for running requests to
 * finish; afterReload unblocks the same contexts and clears the field, so the two calls must come
 * in that order on one instance. When no context is found it only prints a warning, and
 * afterReload then has nothing to unblock.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.RequestBlockingUtil;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;

/**
 * Prevents processing requests during reloading.
 */
public class RequestBlockingPlugin implements Plugin2 {

  private final static Logger logger = LoggerFactory.getInstance().productPrefix("RequestBlockingPlugin");

  private long waitingTimeout;

  private Collection servletContexts;

  public int getOrder() {
    // Order 0 sits between ChangePreparer's Integer.MIN_VALUE and ReloadDelay's Integer.MAX_VALUE.
    return 0;
  }

  public void prepare(PluginContext ctx) {
  }

  public void beforeReload(PluginContext ctx) throws InterruptedException {
    servletContexts = ctx.getApplication().getServletContexts();
    if (servletContexts == null || servletContexts.isEmpty()) {
      logger.echo("WARNING! Could not block requests as no ServletContext was found for application '"
          + ctx.getApplication().getName() + "'.");
      return;
    }
    // The timeout is in milliseconds and is read on each reload from the requestWaitingTimeout
    // property. A string value is parsed, and a missing value gives 30000.
    this.waitingTimeout = ctx.getLongProperty("requestWaitingTimeout", 30000L);
    // Every context is blocked before any waiting starts, so no context accepts new requests while
    // another is still draining.
    for (Iterator iter = servletContexts.iterator(); iter.hasNext();) {
      RebelServletContext servletContext = (RebelServletContext) iter.next();
      RequestBlockingUtil.block(servletContext);
    }
    for (Iterator iter = servletContexts.iterator(); iter.hasNext();) {
      RebelServletContext servletContext = (RebelServletContext) iter.next();
      RequestCountingUtil.waitUntilNoRunning(servletContext, waitingTimeout);
    }
  }

  public void onReloadEnd(PluginContext ctx) {
  }

  public void onReloadBegin(PluginContext ctx) {
  }

  public void onReloadFailed(PluginContext ctx) {
  }

  public void afterReload(PluginContext ctx) {
    // The field is null when beforeReload stored no contexts or the field was already cleared, so
    // a repeated call does nothing.
    if (servletContexts == null) {
      return;
    }
    for (Iterator iter = servletContexts.iterator(); iter.hasNext();) {
      RebelServletContext servletContext = (RebelServletContext) iter.next();
      RequestBlockingUtil.unblock(servletContext);
    }
    servletContexts = null;
  }

}
