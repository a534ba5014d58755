package com.talnolio.javarebel;

import java.net.InetSocketAddress;
import java.net.URI;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

import com.talnolio.liverebel.common.remote.BetterRemote;
import com.talnolio.liverebel.common.remote.RemoteConnectionException;

public class DaemonClient implements ConstantNames {

  private static final Logger log = LoggerFactory.getInstance();
  /**
   * Null when no daemon URL is configured. Static initializers run in textual order, so this must
   * stay above the block that starts the heartbeat.
   */
  private static final AgentConnection daemon = connect();

  static {
    if (daemon != null) {
      startHeartbeat();
    }
  }
  
  /**
   * Set from the shutdown hook thread and read by callers on other threads, hence volatile.
   */
  private static volatile boolean daemonDisabled = false;

  public static boolean isActive() {
    return daemon != null;
  }

  /**
   * Daemon thread, so it never keeps the JVM alive. The hook interrupts it to end its sleep loop.
   */
  private static void startHeartbeat() {
    long interval = ReloadSupport.getHeartbeatInterval();
    Thread t = new HeartbeatThread("daemon-heartbeat", interval);
    t.setDaemon(true);
    t.start();
    Runtime.getRuntime().addShutdownHook(new ShutdownInterruptHook(t));
  }

  private static AgentConnection connect() {
    String uri = ReloadSupport.getDaemonUrl();
    if (uri == null) {
      return null;
    }
    // The hook is registered only when a URL exists, so it only ever sees a real connection.
    ServerApiClient api = new ServerApiClient(new BetterRemote("Private Daemon API", RemoteClient.parseUri(uri)));
    Runtime.getRuntime().addShutdownHook(new DaemonShutdownHook(api));
    return api;
  }

  /**
   * Call only when isActive(). Any failure, including an absent daemon, logs and ends the JVM with
   * status 0.
   */
  public static void callMeAt(URI socket) {
    try {
      daemon.connect(socket);
    } catch (Exception e) {
      log.echo("error while sending call-me-at request to daemon");
      log.errorEcho(e);
      System.exit(0);
    }
  }

  /**
   * On failure this logs and exits with status 0 instead of waiting to be restarted.
   */
  public static void restartMe(String cp, String pid) {
    try {
      daemon.sendPair(cp, pid);
    } catch (Exception e) {
      log.echo("error while sending restart-me request to daemon, restarting myself");
      log.errorEcho(e);
      System.exit(0);
    }
  }

  public static void disconnect() {
    try {
      daemon.stop();
    } catch (Exception e) {
      log.errorEcho(e);
    }
  }

  /**
   * Never throws, so the shutdown hook still reaches close(). Connection problems log only the
   * message; others log the full exception.
   */
  public static void notifyShutdown() {
    try {
      daemon.flush();
    } catch (RemoteConnectionException e) {
      log.log(e.getMessage());
    } catch (Exception e) {
      log.errorEcho(e);
    }
  }

  /**
   * Returns null once disabled, so no call starts while the shutdown hook is closing the
   * connection.
   */
  public static String request(InetSocketAddress address, int socket, String iid) throws Exception {
    if (daemonDisabled) {
      return null;
    }
    return daemon.requestFromAddress(address, socket, iid);
  }

  public static void registerUri(String cp, URI path) throws Exception {
    if (daemonDisabled) {
      return;
    }
    daemon.sendWithUri(cp, path);
  }

  public static void sendNotice(String cp) throws Exception {
    if (daemonDisabled) {
      return;
    }
    daemon.send(cp);
  }

  static AgentConnection getDaemon() {
    return daemon;
  }

  static Logger getLog() {
    return log;
  }

  /**
   * Returns the value just set.
   */
  static boolean setDaemonDisabled(boolean daemonDisabled) {
    DaemonClient.daemonDisabled = daemonDisabled;
    return daemonDisabled;
  }

}
