/*
 * Reports whether the TCat agent web application is installed under the Tomcat home given by the
 * catalina.home system property. It first looks for the agent servlet class file in an exploded
 * webapps/agent directory, then for the same entry inside webapps/agent.war. Any failure is logged
 * and counts as not detected.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Detector for TCat presence.
 */
public class TCatDetector {

  private static final Logger log = LoggerFactory.getLogger("Util");

  /** Name of a well-known jar file entry specific to TCat. */
  private static final String agentClassEntry = "WEB-INF/classes/com/mulesoft/tcat/monitoring/tomcat/TcatServlet.class";

  /**
   * Detect the Agent servlet bundled with TCat.
   */
  public static boolean detect() {
    boolean installedAgent = false;
    try {
      // Catching Throwable means no failure escapes detect; installedAgent stays false.
      installedAgent = detectAgentInstall();
    } catch (Throwable t) {
      log.log("Could not detect TCat");
      log.error(t);
    }
    return installedAgent;
  }

  private static boolean detectAgentInstall() throws IOException {
    String jvmCatalinaHome = System.getProperty("catalina.home");
    // Without catalina.home there is no Tomcat home to search.
    if (jvmCatalinaHome == null) {
      return false;
    }

    File webapps = new File(jvmCatalinaHome, "webapps");
    if (!webapps.isDirectory()) {
      log.log("TCat not detected: 'webapps' not found under '" + jvmCatalinaHome + "'");
      return false;
    }

    File agentFile = new File(webapps, "agent");
    // Zip entries use '/', so only the file system path is converted to the platform separator.
    File agentClassFile = new File(agentFile, agentClassEntry.replace('/', File.separatorChar));
    if (agentClassFile.isFile()) {
      log.log("TCat detected: Agent found at '" + agentFile + "'");
      return true;
    }

    agentFile = new File(webapps, "agent.war");
    if (!agentFile.isFile()) {
      return false;
    }
    if (hasZipEntry(agentFile, agentClassEntry)) {
      log.log("TCat detected: Agent found at '" + agentFile + "'");
      return true;
    } else {
      log.log("TCat not detected: Entry '" + agentClassEntry + "' not found in '" + agentFile + "'");
      return false;
    }
  }

  private static boolean hasZipEntry(File jarFile, String entry) throws IOException {
    ZipFile zip = null;
    try {
      zip = new ZipFile(jarFile);
      // getEntry returns null for an absent entry; open errors propagate to detect.
      return zip.getEntry(entry) != null;
    } finally {
      // Close failures are only logged, so they cannot replace the result or an open error.
      try {
        if (zip != null) {
          zip.close();
        }
      } catch (Throwable e) {
        log.error(e);
      }
    }
  }
}
