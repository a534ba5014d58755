/*
 * Runs once as a daemon thread that posts an update request, optionally carrying usage statistics,
 * and stores the server's answer in the work directory. checkForUpdates builds the request, and
 * fetchResponse returns the trimmed body on HTTP 200 or null otherwise. handleResponse splits the
 * body into a version line and an optional marked message, which writeMessageFile and
 * writeVersionFile persist. Exceptions from the check are caught and logged inside
 * checkForUpdates.
 */
package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Checks for updates and sends usage statistics in a short lived thread.
 */
public class UpdateNotifier extends Thread implements PluginProvider, StatsFileNames {

  private static final Logger logger = LoggerFactory.getLogger("Core-Stat");

  private static final String MSG_MARKER = "###JR_MSG_MARKER###";

  /**
   * Null when no work directory is available; in that case no stats file is read and no message or
   * version file is written.
   */
  private static final File dataDir = RebelEnvironment.getWorkDir();

  public UpdateNotifier() {
    super("rebel-update-notifier-thread");

    setDaemon(true);
    
    // touches the default proxy selector
    ProxySelector.getDefault();
  }

  @Override
  public void run() {
    // exit runs in finally so the thread state is restored even if the update check throws.
    RebelThreadState.enter();
    try {
      this.checkForUpdates();
    } finally {
      RebelThreadState.exit();
    }
  }

  private void checkForUpdates() {
    try {
      if (RebelEnvironment.isDisableUpdate()) {
        return;
      }

      String url = "https://update.vendor.example/product/";
      if (TcatSupport.isEnabled()) {
        url += "tcat/";
      }
      UpdateRequest post = new UpdateRequest(url);

      // Statistics parameters are attached only when usage reporting is on; otherwise the request
      // goes out without them.
      if (RebelEnvironment.isUsageReporting()) {
        this.addStatsParams(post);
      }

      handleResponse(this.fetchResponse(post));

    } catch (UnknownHostException e) {
      logger.log("Failed to communicate with the host: " + e.getMessage());
    } catch (ConnectException e) {
      logger.log("Connection failed: " + e.getMessage());
    } catch (Exception e) {
      logger.error(e);
    }
  }

  /**
   * A one-line body is taken as the version alone. A multi-line body keeps its first line as the
   * version and keeps the rest only if it starts with MSG_MARKER. For example,
   * "2.0\n###JR_MSG_MARKER###Hi" gives version 2.0 and message Hi, while "2.0\nHi" clears both. A
   * null message still deletes any old message file.
   */
  private void handleResponse(String responseContent) throws IOException {
    if (responseContent == null) {
      return;
    }
    String version = null;
    String message = null;

    if (responseContent.indexOf('\n') != -1) {
      // need to parse the message
      String[] lines = responseContent.split("\n");
      String unparsedMessage = null;
      version = lines[0];
      // Taking the substring from the first newline and trimming it drops leading whitespace and
      // blank lines, so the marker must be the first non-blank text after the first line.
      unparsedMessage = responseContent.substring(responseContent.indexOf('\n')).trim();

      logger.log("Found version: '" + version + "'." );
      logger.log("Unparsed message: '" + unparsedMessage + "'.");
      if (unparsedMessage.startsWith(MSG_MARKER)) {
        message = unparsedMessage.substring(MSG_MARKER.length());
        logger.log("Parsed message: '" + message + "'.");
      } else {
        // no message marker: discard both
        message = null;
        version = null;
      }
      
    } else {
      version = responseContent;
    }

    writeMessageFile(message);
    writeVersionFile(version);
  }

  private String fetchResponse(UpdateRequest post) throws IOException {

    // Chooses native or basic proxy authentication from the rebel.http.native_proxy_auth setting.
    String authMethod = ConfigurationFactory.getInstance().getBoolean("rebel.http.native_proxy_auth") ? "native" : "basic";

    HttpClient httpClient = HttpClient.create(authMethod);
    post.setTimeout(5000);
    HttpResponse resp;
    try {
      resp = httpClient.execute(post);
    } catch (GeneralSecurityException e) {
      // Security errors are rethrown as IOException to fit the throws clause; only the message is
      // carried over, not the cause.
      throw new IOException(e.getMessage());
    }

    String content = null;
    // Any status other than 200 yields null, which handleResponse treats as nothing to do, so
    // existing files are left untouched.
    if (resp.statusCode == HttpURLConnection.HTTP_OK) {
      content = resp.body.trim();
    }
    else {
      logger.log("HTTP POST failed with: " + resp.statusCode);
      return null;
    }

    logger.log("Server response: '" + content + "'.");

    return content;

  }

  private void writeMessageFile(String msg) throws IOException {
    if (dataDir != null) {
      File f = new File(dataDir, MSG_FILE_NAME);
      try {
        // The old message file is removed on every handled response, so a response without a
        // message clears one written earlier.
        if (f.exists() && f.isFile()) {
          f.delete();
        }
        logger.log("Deleted " + MSG_FILE_NAME);
      } catch (SecurityException e) {
        logger.error(e);
      }
      if (msg != null) {
        f.createNewFile();
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(f))));
        try {
          out.println(msg);
        } finally {
          out.flush();
          out.close();
        }
        logger.log("Written " + MSG_FILE_NAME + " to " + f.getAbsolutePath());
      }
    }
  }

  private void writeVersionFile(String version) throws FileNotFoundException {
    // Writes only a version shorter than 20 characters that differs, ignoring case, from this
    // package's specification version. An equal or null version leaves any existing version file
    // in place.
    if (dataDir != null && version != null && version.length() < 20
        && !version.equalsIgnoreCase(UpdateNotifier.class.getPackage().getSpecificationVersion())) {
      File f = new File(dataDir, VERSION_FILE_NAME);
      if (f.exists()) {
        f.delete();
        logger.log("Deleted " + VERSION_FILE_NAME);
      }
      PrintWriter out = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(f))));
      try {
        out.println(version);
      } finally {
        out.flush();
        out.close();
      }
      logger.log("Written " + VERSION_FILE_NAME + " to " + f.getAbsolutePath());
    }
  }

  /**
   * Missing usage data, user name and JVM version are sent as empty strings, not left out.
   */
  private void addStatsParams(UpdateRequest post) {
    // Get usage and deployment info
    String reporting = "";
    String integrationUsages = "";

    if (dataDir != null) {
      // Reads the info file from the work directory; NUL characters are stripped from it and from
      // the integration usages before they are added.
      reporting = FileUtil.readContents(new File(dataDir, INFO_FILE_NAME)).toString();
      integrationUsages = PluginClassNotifier.getIntegrationUsages();
    }

    // Get user name
    String userName = RebelEnvironment.getUserName();
    if (userName == null) {
      userName = "";
    }

    // Get JVM version
    String jvmVer = System.getProperty("java.runtime.version");
    if (jvmVer == null) {
      jvmVer = "";
    }

    // Get machine's hashed IP address
    String userDescription = "";
    try {
      // Only the String.hashCode of the local host address is sent, in decimal. On any failure the
      // error is logged and user-desc is sent empty.
      int interfaceHash = InetAddress.getLocalHost().getHostAddress().hashCode();
      userDescription = interfaceHash + "";
    } catch (Exception e) {
      logger.error(e);
    }

    // Add the statistics parameters to the request.
    post.addParam("redeployCountLast365Days", RedeployStatistics.getRedeployCountLast365Days() + "").addParam(
            "historyLengthInDays", RedeployStatistics.getHistoryLengthInDays() + "").addParam("redeployCountLast30Days",
            RedeployStatistics.getRedeployCountLast30Days() + "").addParam("reporting", reporting.replaceAll("\0", "")).addParam("integrationUsages",
            integrationUsages.replaceAll("\0", "")).addParam("user", userName).addParam(
            "user-desc", userDescription).addParam("jvm-version", jvmVer).addParam("uuid", RebelProperties.getProperty("rebel.uuid")).addParam("conf-ide", RebelProperties.getProperty("rebel.env.ide")).addParam(
            "conf-operating_system", RebelProperties.getProperty("rebel.env.operating_system")).addParam(
            "conf-java_version", RebelProperties.getProperty("rebel.env.java_version")).addParam("conf-ide_server_start", RebelProperties.getProperty("rebel.env.ide_server_start")).addParam(
            "conf-server", RebelProperties.getProperty("rebel.env.server")).addParam("conf-maven", RebelProperties.getProperty("rebel.env.maven")).addParam("turnaround", RebelProperties.getProperty("rebel.stats.time")).addParam("jrebel-version",
            UpdateNotifier.class.getPackage().getSpecificationVersion());
  }
}
