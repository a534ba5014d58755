/*
 * Answers JRebel client callbacks for logging, settings, trial data and proxies in the standalone
 * tool. A static initializer opens jrebel-config.log beside the code location in append mode.
 * Error, info and debug messages go through the synchronized log method with a time stamp, and
 * trace messages are discarded. Trial queries read Config.jrebelClient and return null until main
 * has set it.
 */
package com.talnolio.config.gui.activation;

import com.talnolio.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class StandaloneJRebelClientAdapter extends JRebelClientAdapter {

  private static PrintWriter out = null;

  static {
    try {
      // Resolves the jar or classes directory that Config was loaded from; for a jar, the log goes
      // into its parent directory.
      File jarLoc = new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      if (!jarLoc.isDirectory()) {
        jarLoc = jarLoc.getParentFile();
      }

      String logPath = jarLoc.getAbsolutePath() + File.separator + "jrebel-config.log";
      File logFile = new File(logPath);
      if (!logFile.exists()) {
        logFile.createNewFile();
      }

      // Append mode keeps earlier sessions, and autoflush writes each println at once; if any step
      // above fails, out stays null and log does nothing.
      out = new PrintWriter(new FileOutputStream(logFile, true), true);
      out.println();
      out.println("Starting session: " + (new java.util.Date()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Creates the inherited singleton only once; synchronized so concurrent calls cannot create two.
   */
  public static synchronized void init() {
    if (instance == null) {
      instance = new StandaloneJRebelClientAdapter();
    }
  }

  /**
   * Produces lines such as "[09:03:07] Info: text"; synchronized so lines from Task threads do not
   * interleave.
   */
  private static synchronized void log(String line) {
    if (out != null) {
      out.println(String.format("[%1$tH:%1$tM:%1$tS] %2$s", new java.util.Date(), line));
    }
  }

  @Override
  public void asyncSaveConfiguration(JRebelConfiguration config) {
  }

  @Override
  public void error(Throwable e) {
    log("Error: " + e);
    e.printStackTrace(out);
  }

  @Override
  public void error(String message) {
    log("Error: " + message);
  }

  @Override
  public void info(String message) {
    log("Info: " + message);
  }

  @Override
  public void debug(String message) {
    log("Debug: " + message);
  }

  @Override
  public void trace(String message) {
  }

  @Override
  public void trace(String message, Throwable t) {
  }

  @Override
  public Exception newException(String message) {
    return new Exception(message);
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new JRebelClientSettings() {

      @Override
      public String getProperty(String key) {
        // Overrides two keys: the environment is reported as standalone and the version comes from
        // the client jar; all other keys fall back to the default settings.
        if ("rebel.env.ide".equals(key)) {
          return "standalone";
        }
        if ("rebel.version".equals(key)) {
          return Config.jrebelClient.getVersionString();
        }
        return super.getProperty(key);
      }
    };
  }

  @Override
  public Boolean hasTrialFootstep() {
    JRebelClient jrClient = Config.jrebelClient;
    if (jrClient == null) {
      return null;
    }
    try {
      return jrClient.getLicensing().isTrialFootstepDetected();
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  @Override
  public Calendar getTrialUntil() {
    JRebelClient jrClient = Config.jrebelClient;
    if (jrClient == null) {
      return null;
    }
    try {
      return jrClient.getLicensing().getFoundTrialLicenseEndDate();
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  @Override
  public Proxy getProxy(URI uri) {
    // Returns the first proxy the default selector picks for the URI, or null if it returns none.
    List<Proxy> listProxy = ProxySelector.getDefault().select(uri);
    return (listProxy != null && !listProxy.isEmpty()) ? listProxy.get(0) : null;
  }
}
