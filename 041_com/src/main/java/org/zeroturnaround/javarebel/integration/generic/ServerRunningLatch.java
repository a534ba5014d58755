package org.zeroturnaround.javarebel.integration.generic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ServerIntegrationFactory;

/**
 * Counts the deploy jobs that are running or about to run and fires the server running event
 * once the count drops to zero. Deployments that are not finished in time are counted down by a timer.
 */
public class ServerRunningLatch {
  private static Logger log = LoggerFactory.getInstance();
  
  /**
   * Starts at one, so with no deployment tracked a single countDown fires the event.
   */
  private static int counter = 1;
  private static boolean serverRunningFired = false;
  private static Timer timer;
  private static final int DEFAULT_TIMEOUT_MS = 600000;
  private static Map deploymentContextToTaskMap;

  public synchronized static void countDown() {
    // Once fired, all counting is ignored and the event never fires twice.
    if (serverRunningFired) return;
    counter--;
    if(log.isTraceEnabled()){
      log.trace("ServerRunningLatch.countDown = " + counter + ", touched from: " + Arrays.toString(Thread.currentThread().getStackTrace()));
    }
    if (counter == 0) {
      try {
        // Set before firing, so a failing listener is logged but never retried.
        serverRunningFired = true;
        if (timer != null){
          timer.cancel();
          timer = null;
        }
        if (deploymentContextToTaskMap != null){
          deploymentContextToTaskMap.clear();
          deploymentContextToTaskMap = null;
        }
        ServerIntegrationFactory.getInstance().fireServerRunning();
      }catch (Throwable t){
        log.errorEcho(t);
      }
    }
  }

  public static synchronized void countUp() {
    if (serverRunningFired) return;
    counter++;
  }

  /**
   * Starting deploy and protecting from startDeploy calls that are duplicates.
   * @param context any identifier for track of uniqueness. Can be jsp uri represenation.
   */
  public static synchronized void deploymentStarted(final String context) {
    // A context already tracked is ignored, so duplicate start calls raise the counter only once.
    if (serverRunningFired || getContextMap().containsKey(context)) return;

    counter++;
    final TimerTask o = new TimerTask() {
      @Override
      public void run() {
        deploymentFinished(context);
      }
    };
    getContextMap().put(context, o);
    // After 600000 ms, ten minutes, an unfinished deployment counts itself down.
    getTimer().schedule(o, DEFAULT_TIMEOUT_MS);
  }
  
  public static synchronized void deploymentFinished(String context) {
    // Unknown contexts are ignored, so a timeout and a real finish never both count down for one
    // context.
    if (serverRunningFired || getContextMap().containsKey(context) == false) return;
    ((TimerTask)getContextMap().remove(context)).cancel();
    countDown();
  }

  private static Map getContextMap() {
    if(deploymentContextToTaskMap == null){
      deploymentContextToTaskMap = new HashMap();
    }
    return deploymentContextToTaskMap;
  }

  private static Timer getTimer(){
    if(timer == null){
      // Daemon thread, so a pending timeout does not keep the JVM alive.
      timer = new Timer(true);
    }
    return timer;
  }
}
