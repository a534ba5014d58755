/*
 * Lets the JRebel client library run outside an IDE. A static block sets up debug logging to a
 * file beside the jar before init registers the single adapter. Configuration saving is a no-op,
 * and each settings request gets a fresh StandaloneClientSettings.
 */
package com.talnolio.config.gui.activation;

import com.talnolio.config.Config;

import java.io.File;
import java.util.Date;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class StandaloneJRebelClientAdapter extends JRebelClientAdapter {

  /**
   * Synchronized and idempotent: an adapter already in place is kept.
   */
  public static synchronized void init() {
    if (instance == null) {
      instance = new StandaloneJRebelClientAdapter();
    }
  }

  @Override
  public void asyncSaveConfiguration(JRebelConfiguration config) {
  }

  @Override
  public Log getLogger(Class<?> klass) {
    return Log.getInstance(klass);
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return new StandaloneClientSettings();
  }

  static {
    try {
      // Resolves where this code was loaded from. For a jar, its parent directory holds the log;
      // for a classes directory, that directory itself does.
      File jarLoc = new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      if (!jarLoc.isDirectory()) {
        jarLoc = jarLoc.getParentFile();
      }
      File logFile = new File(jarLoc, "jrebel-config.log");
      if(!logFile.exists()) {
        logFile.createNewFile();
      }
      Log.standaloneInit(logFile, Log.LogLevel.DEBUG);
      getInstance().getLogger(StandaloneJRebelClientAdapter.class).info("\n\nStarting session: {}", new Date());
    } catch (Exception e) {
      // Any failure is only printed, so class loading goes on without the file log.
      e.printStackTrace();
    }
  }
}
