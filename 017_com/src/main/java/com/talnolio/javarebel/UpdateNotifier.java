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
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class UpdateNotifier extends Thread implements StatsFileNames {

  private static final Logger log     = LoggerFactory.getLogger("Core-Stat");
  
  private static final File dataDir = RebelEnvironment.getWritableDir();
  
  public UpdateNotifier() {
    super("rebel-update-notifier-thread");
    setDaemon(true);
    RebelBootstrap.init();
  }

  @Override
  public void run() {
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

      HttpRequest2 req = new HttpRequest2("https://update.example/jrebel/" + (TcatDetector.isTcatDetected() ?  "tcat/" : ""));
      if (RebelEnvironment.isUsageReporting()) {
        addStatsParams(req);
      }
      handleResponse(fetchVersion(req));
    } catch (UnknownHostException e) {
      log.log("Failed to communicate with the host: " + e.getMessage());
    } catch (ConnectException e) {
      log.log("Connection failed: " + e.getMessage());
    } catch (Exception e) {
      log.error(e);
    }
  }

  private void handleResponse(String version) throws IOException {
    if (version == null) {
      return;
    }
    String msg = null;
    if (version.indexOf('\n') != -1) {
      String[] parts = version.split("\n");
      String unparsed = version.substring(version.indexOf('\n')).trim();
      version = parts[0];
      log.log("Found version: '" + version + "'.");
      log.log("Unparsed message: '" + unparsed + "'.");
      if (unparsed.startsWith("###JR_MSG_MARKER###")) {
        msg = unparsed.substring("###JR_MSG_MARKER###".length());
        log.log("Parsed message: '" + msg + "'.");
      } else {
        version = null;
      }
    }
    
    writeMessageFile(msg);
    
    writeVersionFile(version);
  }

  private String fetchVersion(HttpRequest2 req) throws IOException {
    String authStrategy = ConfigurationFactory.getInstance().getBoolean("rebel.http.native_proxy_auth") ? "native" : "basic";

    ProxyTransport transport = ProxyTransport.forStrategy(authStrategy);
    req.setTimeout(IntBoxer.box(5000));

    HttpResponse response;
    try {
      response = transport.sendPost(req);
    } catch (GeneralSecurityException e) {
      throw new IOException(e.getMessage());
    }

    if (response.code != 200) {
      log.log("HTTP POST failed with: " + response.code);
      return null;
    }

    String body = response.body.trim();
    log.log("Server response: '" + body + "'.");

    return body;
  }

  private void writeMessageFile(String msg) throws IOException {
    if (dataDir != null) {
      File msgFile = new File(dataDir, "jrebel-msg");
      try {
        if (msgFile.exists() && msgFile.isFile()) {
          msgFile.delete();
        }
        log.log("Deleted jrebel-msg");
      } catch (SecurityException sex) {
        log.error(sex);
      }

      if (msg != null) {
        msgFile.createNewFile();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(msgFile))));
  
        try {
          writer.println(msg);
        } finally {
          writer.flush();
          writer.close();
        }
  
        log.log("Written jrebel-msg to " + msgFile.getAbsolutePath());
      }
    }
  }

 static Class versionClass;

  private void writeVersionFile(String version) throws FileNotFoundException {
    if (dataDir != null && version != null && version.length() < 20) {
      if (!version.equalsIgnoreCase((versionClass == null ? versionClass = UpdateNotifier[].class.getComponentType() : versionClass).getPackage().getSpecificationVersion())) {
        File vf = new File(dataDir, "jrebel-version");
        if (vf.exists()) {
          vf.delete();
          log.log("Deleted jrebel-version");
        }

        PrintWriter writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(vf))));

        try {
          writer.println(version);
        } finally {
          writer.flush();
          writer.close();
        }

        log.log("Written jrebel-version to " + vf.getAbsolutePath());
      }
    }
  }

  private void addStatsParams(HttpRequest2 r) {
	String reporting = "";
	String integrationUsages = "";
    if (dataDir != null) {
      reporting = FileUtil.read(new File(dataDir, infoFile)).toString();
      integrationUsages = RebelUsageTracker.getIntegrationUsages();
    }

    String user = RebelEnvironment.getUserName();
    String user_desc = ""; 
    if (user == null) {
    	user = "";
    }
    
    String jvm = System.getProperty("java.runtime.version");
    if (jvm == null) {
    	jvm = "";
    }
    try {
    	user_desc = InetAddress.getLocalHost().getHostAddress().hashCode() + "";
    } catch (Exception e) {
    	// do nothing
    }
    
    r.addParam("redeployCountLast365Days", RedeployThread.getRedeployCountLast365Days() + "")
     .addParam("historyLengthInDays", RedeployThread.getHistoryLengthInDays() + "")
     .addParam("redeployCountLast30Days", RedeployThread.getRedeployCountLast30Days() + "")
	 .addParam("reporting", reporting.replaceAll("\u0000",""))
	 .addParam("integrationUsages", integrationUsages.replaceAll("\u0000",""))
	 .addParam("user", user)
	 .addParam("user-desc", user_desc)
	 .addParam("jvm-version", jvm)
	 .addParam("uuid", PropertyReader.getProperty("rebel.uuid"))
	 .addParam("conf-ide", PropertyReader.getProperty("rebel.env.ide"))
	 .addParam("conf-operating_system", PropertyReader.getProperty("rebel.env.operating_system"))
	 .addParam("conf-java_version", PropertyReader.getProperty("rebel.env.java_version"))
	 .addParam("conf-ide_server_start", PropertyReader.getProperty("rebel.env.ide_server_start"))
	 .addParam("conf-server", PropertyReader.getProperty("rebel.env.server"))
	 .addParam("conf-maven", PropertyReader.getProperty("rebel.env.maven"))
	 .addParam("turnaround", PropertyReader.getProperty("rebel.stats.time"))
	 .addParam("jrebel-version", (versionClass == null
			 ? versionClass = UpdateNotifier[].class.getComponentType()
					 : versionClass).getPackage().getSpecificationVersion());
  }
}
