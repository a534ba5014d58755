/*
 * Runs an RMI service that lets a remote client list applications and their versions, download and
 * upload application archives, and activate a version. listen exports the service on a configured
 * port and binds it under "lr-agent" in a registry created on that same port. A client must call
 * initialize with a license first; every other remote method calls checkInitialized and throws
 * IllegalStateException until a license passes checkLicense. The initialized flag and the accepted
 * license are static, so all instances and threads share them. An upload runs startUpload, then
 * getUploadStream, then finishUpload or cancelUpload, linked by a handle that is a file path kept
 * in a synchronized set.
 */
package com.talnolio.javarebel.remote;

import com.talnolio.bundled.com.healthmarketscience.rmiio.RemoteInputStream;
import com.talnolio.bundled.com.healthmarketscience.rmiio.RemoteInputStreamServer;
import com.talnolio.bundled.com.healthmarketscience.rmiio.RemoteOutputStream;
import com.talnolio.bundled.com.healthmarketscience.rmiio.SimpleRemoteInputStream;
import com.talnolio.bundled.com.healthmarketscience.rmiio.SimpleRemoteOutputStream;
import com.talnolio.javarebel.hW;
import com.talnolio.javarebel.lJ;
import com.talnolio.javarebel.live.VersionInfo;
import com.talnolio.javarebel.live.o;
import com.talnolio.javarebel.live.q;
import com.talnolio.javarebel.live.v;
import com.talnolio.javarebel.lq;
import com.talnolio.javarebel.ly;
import com.talnolio.javarebel.po;
import com.talnolio.javarebel.support.resource.conf.Id;
import com.talnolio.licensing.UserLicense;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.BindException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RmiRemoteIntegrationImpl extends UnicastRemoteObject implements RmiRemoteIntegration {

  private static final long serialVersionUID = 1L;

  private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  /**
   * Every failure, including a port already in use, is reported to the console and swallowed, so
   * the caller goes on without a remote server.
   */
  public static void listen() {
    int port = v.a_3();
    try {
      RmiRemoteIntegrationImpl service = new RmiRemoteIntegrationImpl(port);
      // The constructor has already exported the service on this port before the registry is
      // created on it.
      Registry registry = LocateRegistry.createRegistry(port);
      registry.rebind("lr-agent", service);

      hW.echoPrefix("Listening for remote connections on port " + port + ".");
    } catch(Throwable t) {
      if (isBindException(t)) {
        hW.echoPrefix("Could not listen to remote connections as port is already in use: " + port + ".");
      } else {
        hW.echoPrefix("Failed to start remote server on port " + port + ":");
        hW.errorEcho(t);
      }
    }
  }

  private static boolean isBindException(Throwable t) {
    return t instanceof ExportException && ((ExportException) t).getCause() instanceof BindException;
  }

  private RmiRemoteIntegrationImpl(int port) throws RemoteException {
    super(port);
  }

  /**
   * Nothing here resets this flag, so a later failed initialize leaves an earlier successful one
   * in effect.
   */
  public static volatile boolean initialized = false;
  private static volatile byte validLicense[] = null;

  /**
   * Holds the handles issued by startUpload that are not yet finished or cancelled. It is
   * synchronized because RMI calls may arrive on several threads.
   */
  private static final Set uploadHandles = Collections.synchronizedSet(new HashSet());

  public void initialize(byte license[]) {
    try {
      // A repeat call with the same bytes as the accepted license skips the check. Any other
      // license is checked in full and, if it passes, replaces the stored one. Failures are logged
      // and passed to ly.b instead of being thrown here.
      if (initialized && Arrays.equals(validLicense, license)) {
        log.trace("Remote connnection reinitialized with same license.");
        return;
      }
      checkLicense(license);
      initialized = true;
      validLicense = license;
      log.log("Remote connnection initialized.");
    } catch(Throwable t) {
      log.log("Failed to initialize remote connnection:");
      log.error(t);
      ly.b(t);
    }
  }

  /**
   * The checks run in order: the license object, then the product, which must be "LiveRebel", then
   * "limited", which must be "true" if present, then the current time against limitedUntil and
   * limitedFrom. Each failure throws IllegalArgumentException with its own message; for example, a
   * limitedUntil of yesterday gives "License has expired".
   */
  @SuppressWarnings("unchecked")
  private void checkLicense(byte license[]) throws Exception {
    UserLicense ul = (UserLicense) po.a(license);
    if (!lq.a_7(ul)) throw new IllegalArgumentException("Invalid license");

    Map params = (Map) po.a(ul.getLicense());
    log.log("License data: " + params);

    if (!"LiveRebel".equals(params.get("Product"))) {
      throw new IllegalArgumentException("Wrong license");
    }

    String limited = (String) params.get("limited");
    // A missing "limited" entry passes; only a value present and not equal to "true" is rejected.
    if (limited != null && !"true".equals(limited)) {
      throw new IllegalArgumentException("Invalid license type");
    }

    Date currentDate = new Date();
    Date limitedUntil = (Date) params.get("limitedUntil");
    // after and before are strict, so a current time equal to either bound is accepted.
    if (limitedUntil != null && currentDate.after(limitedUntil)) {
      throw new IllegalArgumentException("License has expired");
    }
    Date limitedFrom = (Date) params.get("limitedFrom");
    if (limitedFrom != null && currentDate.before(limitedFrom)) {
      throw new IllegalArgumentException("License is in the future");
    }
  }

  private void checkInitialized() {
    if (!initialized) {
      IllegalStateException t = new IllegalStateException("The remote connection has not been initialized yet");
      log.error(t);
      throw t;
    }
  }

  /**
   * System.getenv returns an unmodifiable map, and it goes to the client as it is.
   */
  public Map getSystemEnvironment() {
    checkInitialized();
    Map env = System.getenv();
    log.log("Returning system environment.");
    return env;
  }

  public Map getLicenseData() {
    checkInitialized();
    Map params = (Map) po.a(lq.a().getLicense());
    log.log("Returning license data.");
    return params;
  }

  public String[] getApplications() {
    checkInitialized();
    String apps[] = q.a();
    if (log.isTraceEnabled()) {
      log.trace("Returning list of applications: " + Arrays.asList(apps));
    }
    return apps;
  }

  /**
   * A null name throws IllegalArgumentException, but an unknown application gives null instead of
   * an exception.
   */
  public VersionInfo[] getVersions(String app) {
    checkInitialized();
    if (app == null) throw new IllegalArgumentException("Application must be provided.");
    o application = q.a_5(app);
    if (application == null) {
      log.log("Unknown application '" + app + "' for returning list of versions.");
      return null;
    }
    String versions[] = application.a_7();
    VersionInfo infos[] = toVersionInfos(app, versions);
    if (log.isTraceEnabled()) {
      log.trace("Returning list of application '" + app + "' versions: " + Arrays.asList(versions));
    }
    return infos;
  }

  public VersionInfo getActiveVersion(String app) {
    checkInitialized();
    if (app == null) throw new IllegalArgumentException("Application must be provided.");
    o application = q.a_5(app);
    if (application == null) {
      log.log("Unknown application '" + app + "' for returning active version.");
      return null;
    }
    String version = application.b_2();
    VersionInfo info = new VersionInfo(app, version);
    if (log.isTraceEnabled()) {
      log.trace("Returning application '" + app + "' active version (" + version + ").");
    }
    return info;
  }

  /**
   * Returns null when either the application or the requested version is unknown.
   */
  public RemoteInputStream download(VersionInfo info) {
    checkInitialized();
    if (info == null) throw new IllegalArgumentException("Application version must be provided.");
    String app = info.getApplicationId();
    String version = info.getVersionId();
    o application = q.a_5(app);
    if (application == null) {
      log.log("Unknown application '" + app + "' for downloading (version '" + version + "').");
      return null;
    }
    File file = application.a_6(version);
    if (file == null) {
      log.log("Unknown application '" + app + "' version '" + version + "' for downloading.");
      return null;
    }
    RemoteInputStreamServer istream = null;
    RemoteInputStream ristream;
    try {
      istream = new SimpleRemoteInputStream(new BufferedInputStream(new FileInputStream(file)));

      ristream = (RemoteInputStream) istream.export();
      // once exported, the stream is closed by the remote side
      istream = null;
    } catch(Exception e) {
      throw ly.b(e);
    } finally {
      // This runs only when the stream was created but export threw; after a successful export
      // istream is null, so the open stream is left to the client.
      if (istream != null) istream.close();
    }
    log.echo("Sending " + app + " " + version + " to server");
    return ristream;
  }

  /**
   * The handle is the path of the file that lJ.a("upload") returns; the client passes it back to
   * the other upload methods.
   */
  public String startUpload() {
    checkInitialized();
    File file = lJ.a("upload");
    String handle = file.getPath();
    uploadHandles.add(handle);
    log.log("Starting upload with handle '" + handle + "'.");
    return handle;
  }

  public RemoteOutputStream getUploadStream(String handle) {
    checkInitialized();
    SimpleRemoteOutputStream ostream;
    // Only handles from startUpload that are still open are accepted. Each call opens a new
    // FileOutputStream on the path, which truncates anything written before.
    if (handle == null || !uploadHandles.contains(handle)) {
      throw new IllegalArgumentException("Invalid upload handle.");
    }
    try {
      ostream = new SimpleRemoteOutputStream(new BufferedOutputStream(new FileOutputStream(handle)));
    } catch(FileNotFoundException fnfe) {
      throw new IllegalArgumentException("Invalid upload handle.");
    }
    if (log.isTraceEnabled()) {
      log.trace("Returning upload stream for handle '" + handle + "'.");
    }
    return ostream;
  }

  public VersionInfo finishUpload(String handle) {
    checkInitialized();
    // The handle is removed before the file check, so a handle whose file is gone is still made
    // invalid.
    if (!uploadHandles.remove(handle)) throw new IllegalArgumentException("Invalid upload handle.");
    File file = new File(handle);
    if (!file.exists()) throw new IllegalArgumentException("Invalid upload handle.");
    log.log("Finished upload with handle '" + handle + "'.");
    // The uploaded file is deleted after q.a returns, whether or not an Id was found.
    Id id = q.a(file);
    file.delete();
    if (id == null) {
      log.echo("Error! Non-LiveRebel application received.");
      return null;
    }
    // The result names the application by the Id's token as a string and the version by its
    // version id.
    String app = id.getToken().toString();
    String version = id.getVersionId();
    log.echo("Received " + app + " " + version + " from server");
    return new VersionInfo(app, version);
  }

  public void cancelUpload(String handle) {
    checkInitialized();
    // As in finishUpload, the handle is removed first, and the file is then deleted without being
    // inspected.
    if (!uploadHandles.remove(handle)) throw new IllegalArgumentException("Invalid upload handle.");
    File file = new File(handle);
    if (!file.exists()) throw new IllegalArgumentException("Invalid upload handle.");
    log.log("Cnaceled upload with handle '" + handle + "'.");
    file.delete();
  }

  public void activate(VersionInfo info) {
    checkInitialized();
    if (info == null) throw new IllegalArgumentException("Application version must be provided.");
    String app = info.getApplicationId();
    String version = info.getVersionId();
    o application = q.a_5(app);
    if (application == null) {
      log.log("Unknown application '" + app + "' for activating (version '" + version + "').");
      return;
    }
    // An unknown application is only logged. A RuntimeException from activation is echoed to the
    // console and rethrown, so the remote caller sees it.
    try {
      application.b_6(version);
    } catch(RuntimeException e) {
      log.echo("Error! Could not activate " + app + " " + version + ":");
      log.errorEcho(e);
      throw e;
    }
  }

  /**
   * Pairs each version string with the application name and keeps the order. For example, app
   * "shop" with versions ["1","2"] gives (shop,1) and (shop,2), and an empty array gives an empty
   * result.
   */
  private static VersionInfo[] toVersionInfos(String app, String versions[]) {
    List versionList = new ArrayList();
    for (int i = 0; i < versions.length; i++) {
      String version = versions[i];
      VersionInfo info = new VersionInfo(app,version);
      versionList.add(info);
    }
    return (VersionInfo[]) versionList.toArray(new VersionInfo[versionList.size()]);
  }

}
