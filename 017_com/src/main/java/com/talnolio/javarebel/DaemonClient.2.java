package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Resolves the agent's file layout once, at class load. Every path hangs off agentHome.
 */
public class DaemonClient {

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
    // Without LR_AGENT_HOME, "lr-agent" under the working directory is used. canonicalize keeps
    // the absolute path if resolution fails.
    String name = System.getenv("LR_AGENT_HOME");
    if (name == null) name = "lr-agent";
    File tmpAgentDir = canonicalize(new File(name).getAbsoluteFile());
    agentHome = tmpAgentDir;

    libDir = new File(agentHome, "lib");

    File tmpAgentJar = new File(libDir, "lr-agent.jar");
    File tmpDaemonJar = new File(libDir, "lr-daemon.jar");

    // If this class was loaded from a jar named lr-agent.jar or lr-daemon.jar, that jar replaces
    // the default path under lib.
    Class c = DaemonClient.class;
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
    
    // Only the data directory is created here. If creation fails, the RuntimeException aborts
    // class initialization.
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
    String resName = new StringBuffer().append(c.getName().replace('.', '/')).append(".class").toString();
    // SystemCL could be null, secure alt.
    return parent == null 
       ? ClassLoader.getSystemResource(resName) 
       : parent.getResource(new StringBuffer().append(c.getName().replace('.', '/')).append(".class").toString());
  }
  
  /**
   * Returns null unless the URL is a file resource, so the default jar paths stay in use.
   */
  private static File urlToFile(URL url) {
    if (url == null) return null;
    if (! UrlUtil.isFileResource(url)) return null;
    String name = UrlUtil.getFilePath(url);

    return UrlUtil.toFile(name);
  }
  
  
  /**
   * Creates the necessary directories if they don't exist yet.
   */
  private static File ensureExists(File f) {
    // Only a missing path is created. An existing path is returned as is.
    if (!f.exists()) {
      try {
        FileUtil.makeDirectories(f);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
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
