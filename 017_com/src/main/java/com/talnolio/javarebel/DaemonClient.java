/*
 * Talks to an optional local daemon and lays out the agent's home directory. At class load the
 * client is built from the configured daemon URL with its own shutdown hook, and the heartbeat
 * thread starts only when that succeeded; the call methods then forward to that one shared
 * connection. A volatile flag, set by the shutdown hook, makes request, registerUri and sendNotice
 * return early once shutdown begins. A second static block resolves the home, lib, logs, conf,
 * data and java paths, creating only the data directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

import com.talnolio.liverebel.common.remote.BetterRemote;
import com.talnolio.liverebel.common.remote.RemoteConnectionException;

public class DaemonClient {

  private static final Logger log = LoggerFactory.getInstance();
  /**
   * Static fields initialize in order, so this connection exists before the heartbeat block below
   * runs, and it stays null when no daemon URL is configured.
   */
  private static final AgentConnection daemon = connect();

  static {
    if (daemon != null) {
      startHeartbeat();
    }
  }
  
  private static volatile boolean daemonDisabled = false;

  public static boolean isActive() {
    return daemon != null;
  }

  private static void startHeartbeat() {
    long interval = ol.getHeartbeatInterval();
    // Marked as a daemon thread so it never keeps the JVM alive, and interrupted by a shutdown
    // hook as the JVM exits.
    Thread t = new DaemonHeartbeatThread("daemon-heartbeat", interval);
    t.setDaemon(true);
    t.start();
    Runtime.getRuntime().addShutdownHook(new ShutdownInterruptHook(t));
  }

  private static AgentConnection connect() {
    String uri = ol.getDaemonUrl();
    if (uri == null) {
      return null;
    }
    ServerApiClient api = new ServerApiClient(new BetterRemote("Private Daemon API", UriFactory.parseUri(uri)));
    // Registered together with the client, so at shutdown the flag is set, pending data is flushed
    // and only then is the client released.
    Runtime.getRuntime().addShutdownHook(new DaemonShutdownHook(api));
    return api;
  }

  public static void callMeAt(URI socket) {
    try {
      daemon.connect(socket);
    } catch (Exception e) {
      log.echo("error while sending call-me-at request to daemon");
      log.errorEcho(e);
      // A failed call ends the JVM with exit status 0; with no daemon configured the null
      // connection fails into this same path.
      System.exit(0);
    }
  }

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

  public static void notifyShutdown() {
    try {
      daemon.flush();
    } catch (RemoteConnectionException e) {
      log.log(e.getMessage());
    } catch (Exception e) {
      log.errorEcho(e);
    }
  }

  public static String request(InetSocketAddress address, int socket, String iid) throws Exception {
    // Null here means daemon calls are disabled, not that the daemon answered with nothing.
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

  static boolean setDaemonDisabled(boolean daemonDisabled) {
    DaemonClient.daemonDisabled = daemonDisabled;
    // Returns the value just stored so the caller can use the call inline.
    return daemonDisabled;
  }

  private static final File agentHome;
  private static final File libDir;

  private static final File agentJar;

  private static final File daemonJar;

  private static final File logsDir;

  private static final File daemonLog;

 private static final File confDir;

 private static final File agentProperties;
  
  private static final File dataDir;

  private static final File javaDir;

  private static final File javaBin;

  static {
    // The home comes from LR_AGENT_HOME, else the relative directory lr-agent under the working
    // directory, made absolute and canonical when possible.
    String name = System.getenv("LR_AGENT_HOME");
    if (name == null) name = "lr-agent";
    File tmpAgentDir = canonicalize(new File(name).getAbsoluteFile());
    agentHome = tmpAgentDir;

    libDir = new File(agentHome, "lib");

    File tmpAgentJar = new File(libDir, "lr-agent.jar");
    File tmpDaemonJar = new File(libDir, "lr-daemon.jar");

    Class c = DaemonClient.class;
    // When this class was loaded from a jar named lr-agent.jar or lr-daemon.jar, that actual jar
    // replaces the matching default under lib; any other location keeps both defaults.
    File classLocation = getClassLocation(c);
    if (classLocation != null) {
      String n = classLocation.getName();
      if ("lr-agent.jar".equals(n)) {
        tmpAgentJar = classLocation;
      } else if ("lr-daemon.jar".equals(n)) {
        tmpDaemonJar = classLocation;
      }
    }

    agentJar = tmpAgentJar;
    daemonJar = tmpDaemonJar;

    logsDir = new File(agentHome, "logs");
    daemonLog = new File(logsDir, "lr-daemon.log");

    confDir = new File(agentHome, "conf");
    agentProperties = new File(confDir, "lr-agent.properties");
    
    // Only the data directory is created here; the other paths may not exist yet.
    dataDir = ensureExists(new File(agentHome, "data"));

    javaDir = new File(agentHome, "java");

    javaBin = new File(javaDir, "bin");

  }

  
  public static File getLogsDir() {
    return logsDir;
  }
  
  public static File getConfDir() {
    return confDir;
  }

  public static File getDataDir() {
    return dataDir;
  }
  
  private static File getClassLocation(Class c) {
    URL url = getClassResource(c);
    return urlToFile(url);
  }
  
  private static URL getClassResource(Class c) {
    ClassLoader parent = c.getClassLoader();
    // A null class loader means the bootstrap loader.
    // Yield SCL instead.
    if (parent == null) {
      parent = ClassLoader.getSystemClassLoader();
    }
    // For this class the resource name is com/talnolio/javarebel/DaemonClient.class.
    String resName = new StringBuffer().append(c.getName().replace('.', '/')).append(".class").toString();
    // SystemCL could be null, secure alt.
    return parent == null 
       ? ClassLoader.getSystemResource(resName) 
       : parent.getResource(new StringBuffer().append(c.getName().replace('.', '/')).append(".class").toString());
  }
  
  /**
   * Returns null unless the URL points into a jar, so the default jar paths stay in use.
   */
  private static File urlToFile(URL url) {
    if (url == null) return null;
    return RebelJarUtil.getJarFileForURL(url);
  }
  
  
  /**
   * Creates the necessary directories if they don't exist yet.
   */
  private static File ensureExists(File f) {
    if (!f.exists()) {
      RebelFileUtil.ensureDirectory(f);
    }

    return f;
  }
  
  /**
   * Returns the canonical file, or the given file if it cannot be resolved.
   */
  private static File canonicalize(File file) {
    try {
      file = file.getCanonicalFile();
    } catch (IOException e) {
    }
    return file;
  }
}
