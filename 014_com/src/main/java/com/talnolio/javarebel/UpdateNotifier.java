/*
 * Runs once as a daemon thread that asks an update server for the latest version and an optional
 * message, then stores them as files in the writable data directory. checkForUpdates builds the
 * request, adding usage stats only when usage reporting is on. postRequest sends it and returns
 * the trimmed body, and handleResponse splits that into the version and the message for
 * writeVersionFile and writeMessageFile. Failures are logged and do not escape as exceptions.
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
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * The collector of usage statistics and provider of autoupdate notifications.
 */
public class UpdateNotifier extends Thread implements ConfigAccessor, StatsFileNames {

  private static final Logger LOG = LoggerFactory.getLogger("Core-Stat");

  private static final String MESSAGE_MARKER = "###JR_MSG_MARKER###";

  /**
   * May be null, in which case no data files are read or written.
   */
  private static final File dataDir = RebelEnvironment.getWritableDir();
  
  public UpdateNotifier() {
    super("rebel-update-notifier-thread");
    setDaemon(true);
    ProxySelector.getDefault(); // initialize the default proxy selector on the creating thread
  }
  
  @Override
  public void run() {
    // The finally keeps enter and exit paired even if an error escapes the check.
    MonitorFacade.enter();
    try {
      checkForUpdates();
    } finally {
      MonitorFacade.exit();
    }
  }
  
  private void checkForUpdates() {
    try {
      if (RebelEnvironment.isDisableUpdate()) return;
      String baseUrl = "https://update.vendor.example/jrebel/";
      // A detected TCat environment switches to the tcat/ subpath of the same base URL.
      if (TCatDetector.detect()) {
        baseUrl += "tcat/";
      }
      NotificationRequest req = new NotificationRequest(baseUrl);
      if (RebelEnvironment.isUsageReporting()) {
        addRequestParams(req);
      }
      // A null response, from a non-200 status, leaves both data files untouched.
      String response = postRequest(req);
      handleResponse(response);
    } catch (UnknownHostException e) {
      LOG.log("Failed to communicate with the host: " + e.getMessage());
    } catch (ConnectException e) {
      LOG.log("Connection failed: " + e.getMessage());
    } catch (Exception e) {
      // Host and connection failures get one-line logs, anything else a full error log, and the
      // thread ends either way.
      LOG.error(e);
    }
  }
  
  private void handleResponse(String response) throws IOException {
    if (response == null) {
      return;
    }
    String msg = null;
    // Without a newline the whole body is the version and the message is null, which deletes any
    // message file. Example: "2.0\n###JR_MSG_MARKER###hi" gives version "2.0" and message "hi".
    if (response.indexOf('\n') != -1) {
      String version = response.split("\n")[0];
      String unparsed = response.substring(response.indexOf('\n')).trim();
      response = version;

      LOG.log("Found version: '" + response + "'.");
      LOG.log("Unparsed message: '" + unparsed + "'.");
      if (unparsed.startsWith(MESSAGE_MARKER)) {
        msg = unparsed.substring(MESSAGE_MARKER.length());
        LOG.log("Parsed message: '" + msg + "'.");
      } else {
        // A trailing part without the marker drops both, so the message file is deleted and the
        // version file is left as is.
        response = null;
        msg = null;
      }
    }
    
    writeMessageFile(msg);
    writeVersionFile(response);

  }
  
  private String postRequest(NotificationRequest request) throws IOException {
    // The config flag rebel.http.native_proxy_auth picks the "native" client strategy, otherwise
    // "basic".
    LicenseClient client = LicenseClient.forStrategy(ConfigurationFactory.getInstance().getBoolean("rebel.http.native_proxy_auth") ? "native" : "basic");
    request.setTimeout(5000);
    HttpResponse response;
    try {
      response = client.post(request);
    } catch (GeneralSecurityException e) {
      // Only the message is kept, and checkForUpdates logs the result as a general error.
      throw new IOException(e.getMessage());
    }
    // Only status 200 counts; anything else is logged and returns null.
    if (response.statusCode != 200) {
      LOG.log("HTTP POST failed with: " + response.statusCode);
      return null;
    }
    String body = response.body;
    body = body.trim();
    LOG.log("Server response: '" + body + "'.");
    return body;
  }
  
  /**
   * Removes the message file and, unless the argument is null, writes it anew with the argument as its contents.
   * 
   * @param regarding the message to write, or null to only remove the file
   * @throws IOException
   */
  private void writeMessageFile(String regarding) throws IOException {
    if (dataDir == null) return;
    File file = new File(dataDir, MESSAGE_FILE_NAME);
    try {
      // The old file is removed before any write, so a null message clears an earlier one.
      if (file.exists() && file.isFile()) {
        file.delete();
      }
      LOG.log("Deleted " + MESSAGE_FILE_NAME);
    } catch (SecurityException ex) {
      LOG.error(ex);
    }
    if (regarding == null) return;
    // println adds the platform line separator after the message.
    file.createNewFile();
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file))));
    try {
      pw.println(regarding);
    } finally {
      pw.flush();
      pw.close();
    }
    LOG.log("Written " + MESSAGE_FILE_NAME+ " to " + file.getAbsolutePath());
  }
  
  /**
   * @param version written to the version file if it is shorter than 20 characters and differs from this
   *                specification version
   * @throws FileNotFoundException
   */
  private void writeVersionFile(String version) throws FileNotFoundException {
    if (dataDir == null || version == null) return;
    // Example: "2.0" against a running specification version "2.0" writes nothing and keeps any
    // older file.
    if (version.length() < 20 && !version.equalsIgnoreCase(UpdateNotifier.class.getPackage().getSpecificationVersion())) {
      File file = new File(dataDir, VERSION_FILE_NAME);
      if (file.exists()) {
        file.delete();
        LOG.log("Deleted " + VERSION_FILE_NAME);
      }
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file))));
      try {
        pw.println(version);
      } finally {
        pw.flush();
        pw.close();
      }
      LOG.log("Written " + VERSION_FILE_NAME+ " to " + file.getAbsolutePath());
    }        
  }

  private void addRequestParams(NotificationRequest req) {
    String info = "";
    String usages = "";
    if (dataDir != null) {
      // Both file-derived values stay empty strings when dataDir is null.
      info = FileUtils2.readText(new File(dataDir, INFO_FILE_NAME)).toString();
      
      usages = UsageStats.takeStaleUsage();
    }
    
    String user = RebelEnvironment.getUserName();
    if (user == null) {
      user = "";
    }
    String vm = System.getProperty("java.runtime.version");
    if (vm == null) {
      vm = "";
    }
    String host = "";
    try {
      // Only the decimal hashCode of the local IP address string is sent as user-desc; a lookup
      // failure leaves it empty.
      int hashCode = InetAddress.getLocalHost().getHostAddress().hashCode();
      host = hashCode + "";
    } catch (Exception e) {
      LOG.error(e);
    }
    // NUL characters are stripped from the two file-derived values before they are added.
    req
        .addParam("redeployCountLast365Days", RedeployThread.getFieldChangeCount() + "")
        .addParam("historyLengthInDays", RedeployThread.getAddedMemberCount() + "")
        .addParam("redeployCountLast30Days", RedeployThread.getMethodChangeCount() + "")
        .addParam("reporting", info.replaceAll("\0", ""))
        .addParam("integrationUsages", usages.replaceAll("\0", ""))
        .addParam("user", user)
        .addParam("user-desc", host)
        .addParam("jvm-version", vm)
        .addParam("uuid", ConfigProperties.getString("rebel.uuid"))
        .addParam("conf-ide", ConfigProperties.getString("rebel.env.ide"))
        .addParam("conf-operating_system", ConfigProperties.getString("rebel.env.operating_system"))
        .addParam("conf-java_version", ConfigProperties.getString("rebel.env.java_version"))
        .addParam("conf-ide_server_start", ConfigProperties.getString("rebel.env.ide_server_start"))
        .addParam("conf-server", ConfigProperties.getString("rebel.env.server"))
        .addParam("conf-maven", ConfigProperties.getString("rebel.env.maven"))
        .addParam("turnaround", ConfigProperties.getString("rebel.stats.time"))
        .addParam("jrebel-version", UpdateNotifier.class.getPackage().getSpecificationVersion());
  }
}
