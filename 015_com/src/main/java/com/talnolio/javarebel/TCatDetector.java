/*
 * Decides whether an agent web application is installed under the directory named by the
 * catalina.home system property. It looks for one servlet class file, first in an unpacked
 * webapps/agent directory and then inside webapps/agent.war. Errors during the check are logged
 * and reported as not detected.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class TCatDetector {
  private static final Logger log = LoggerFactory.getLogger("Util");
  private static final String TCAT_RESOURCE = "WEB-INF/classes/com/mulesoft/tcat/monitoring/tomcat/TcatServlet.class";

  /**
   * Catches Throwable, so any failure, such as an unreadable archive, yields false.
   */
  public static boolean isTCatDetected() {
    boolean result = false;
    try {
      result = detectTCat();
    } catch (Throwable t) {
      log.log("Could not detect TCat");
      log.error(t);
    }
    return result;
  }

  private static boolean detectTCat() throws IOException {
    String tomcatHome = System.getProperty("catalina.home");
    // When the property is absent this returns false without logging, unlike the directory and
    // zip-entry cases.
    if (tomcatHome == null) return false;

    File webapps = new File(tomcatHome, "webapps");
    if (!webapps.isDirectory()) {
      log.log("TCat not detected: 'webapps' not found under '" + tomcatHome + "'");
      return false;
    }

    File agent = new File(webapps, "agent");
    // The constant uses forward slashes as a zip entry name; for the file check it is converted to
    // the platform separator.
    File servlet = new File(agent, TCAT_RESOURCE.replace('/', File.separatorChar));

    if (servlet.isFile()) {
      log.log("TCat detected: Agent found at '" + agent + "'");
      return true;
    }

    File agentWar = new File(webapps, "agent.war");
    // A missing archive also returns false without a log line.
    if (!agentWar.isFile()) return false;

    if (hasZipEntry(agentWar, TCAT_RESOURCE)) {
      log.log("TCat detected: Agent found at '" + agentWar + "'");
      return true;
    } else {
      log.log("TCat not detected: Entry '" +
          TCAT_RESOURCE + "' not found in '" + agentWar + "'");
      return false;
    }
  }

  private static boolean hasZipEntry(File file, String entryName) throws IOException {
    ZipFile zip = null;
    try {
      zip = new ZipFile(file);
      // Zip entry names use forward slashes, so the constant is used unchanged here.
      return zip.getEntry(entryName) != null;
    } finally {
      try {
        // Close errors are logged and swallowed, so they never replace the result already being
        // returned.
        if (zip != null) zip.close();
      } catch (Throwable t) {
        log.error(t);
      }
    }
  }
}
