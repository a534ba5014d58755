/*
 * Checks for the TCat agent under catalina.home/webapps, first as an unpacked agent directory
 * holding the servlet class file and then as an entry inside agent.war. isTcatDetected turns any
 * failure, including I/O errors while reading the archive, into a logged false result.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Helper to determine if TCat agent is present in Tomcat web app folder.
 */
public class TcatDetector {

  private final static Logger log = LoggerFactory.getLogger("Util");

  /**
   * @return true if the TCat agent is found in the "webapps" directory under the directory pointed to by the "catalina.home" Java system property.
   */
  public static boolean isTcatDetected() {
    boolean tcat = false;
    try {
      tcat = detectTcatAgent();
    }
    catch (Throwable e) {
      log.log("Could not detect TCat");
      log.error(e);
    }
    return tcat;
  }

  private static boolean detectTcatAgent() throws IOException {
    String catalinaHome = System.getProperty("catalina.home");
    // Without the catalina.home property the check ends silently, with no log line.
    if (catalinaHome == null) return false;
    File webapps = new File(catalinaHome, "webapps");
    if (!webapps.isDirectory()) {
      log.log("TCat not detected: 'webapps' not found under '" + catalinaHome + "'");
      return false;
    }
    File agent = new File(webapps, "agent");
    String tcatFileEntry = "WEB-INF/classes/com/mulesoft/tcat/monitoring/tomcat/TcatServlet.class";
    // The agent.war check keeps '/' in the zip entry name, while the file path uses the platform
    // separator.
    File tcatFile = new File(agent, tcatFileEntry.replace('/', File.separatorChar));
    if (tcatFile.isFile()) {
      log.log("TCat detected: Agent found at '" + agent + "'");
      return true;
    }
    agent = new File(webapps, "agent.war");
    if (!agent.isFile()) {
      return false;
    }
    if (hasZipEntry(agent, tcatFileEntry)) {
      log.log("TCat detected: Agent found at '" + agent + "'");
      return true;
    }
    log.log("TCat not detected: Entry '" + tcatFileEntry + "' not found in '" + agent + "'");
    return false;
  }

  private static boolean hasZipEntry(File file, String name) throws IOException {
    ZipFile zip = null;
    try {
      zip = new ZipFile(file);
      return zip.getEntry(name) != null;
    }
    finally {
      // Close errors are logged and swallowed, so they neither hide the lookup result nor replace
      // an exception thrown by the lookup.
      try {
        if (zip != null) {
          zip.close();
        }
      }
      catch (Throwable e) {
        log.error(e);
      }
    }
  }
  
}
