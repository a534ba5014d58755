/*
 * Exposes the static operations of LiveRebelApi over Java RMI. start creates an RMI registry on
 * the configured port and binds a single instance under a fixed name; if the port is already in
 * use, the server does not start. A client must first call initialize with a serialized license.
 * The static licensed flag becomes true only when that license deserializes, verifies, names the
 * expected product and is within its date limits. Every other remote method checks the flag
 * through ensureLicensed before delegating, and because the flag is static, all instances in the
 * JVM share it.
 */
package com.talnolio.javarebel.remote;

import com.talnolio.javarebel.LicenseUtil;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.live.LiveRebelConfig;
import com.talnolio.javarebel.live.ResourceInfo;
import com.talnolio.javarebel.live.VersionInfo;
import com.talnolio.licensing.UserLicense;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.BindException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.Map;

public class RemoteServer extends UnicastRemoteObject implements RmiRemoteIntegration {
  private static final RebelLogger LOG = RebelLogger.getInstance("Core");


  /**
   * Shared by all instances; initialize is the only code that sets it to true, and ensureLicensed
   * reads it.
   */
  public static boolean licensed = false;
  
  protected RemoteServer() throws RemoteException {
  }

  public static void start() {
    try {
      // A false result means the port was already bound; start then returns without echoing the
      // listening message.
      if (!bindRegistry(LiveRebelConfig.getListenPort())) {
        return;
      }
      RebelLogger.echo("JRebel: Listening for LiveRebel remote connections on port " + LiveRebelConfig.getListenPort() + ".");
    } catch (Exception e) {
      RebelLogger.echo("JRebel: Failed to start remote server on port " + LiveRebelConfig.getListenPort() + ":");
      LOG.errorEcho(e);
    }
  }

  private static boolean bindRegistry(int port) throws Exception {
    try {
      RemoteServer remoteServer = new RemoteServer();
      Registry reg = LocateRegistry.createRegistry(port);
      reg.rebind("LiveRebel Agent", remoteServer);
    } catch (Exception e) {
      // the port is already in use: do not start the server
      if (e instanceof ExportException && ((ExportException) e).getCause() instanceof BindException) {
        return false;
      } 
      throw e;
    }
    return true;
  }


  /**
   * There are two layers of serialization: the outer stream holds a UserLicense, and the bytes
   * from its getLicense are themselves a serialized Map of license properties.
   */
  public void initialize(byte[] license) throws RemoteException {
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(new ByteArrayInputStream(license));
      UserLicense lisObj = (UserLicense) ois.readObject();
      try {
        // A verification that fails or throws returns with licensed unchanged, and so do the
        // product, limited and date checks below as well as the IOException and
        // ClassNotFoundException handlers.
        if (!LicenseUtil.verifyLicense(lisObj)) {
          return;
        }
      } catch (Exception e) {
        LOG.error(e);
        return;
      }
      
      ObjectInputStream dataIn = null;
      try {
        dataIn = new ObjectInputStream(new ByteArrayInputStream(lisObj.getLicense()));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) dataIn.readObject();
        if (!"LiveRebel".equals(data.get("Product"))) {
          return;
        }
        // A missing "limited" value passes, and so does the exact string "true"; any other value
        // rejects the license.
        String val = (String) data.get("limited");
        if (val != null && !"true".equals(val)) {
          return;
        }
        // handle limitations
        Date now = new Date();
        Date until = (Date) data.get("limitedUntil");
        Date from = (Date) data.get("limitedFrom");
        // For example, if limitedFrom is one day after now, now.before(from) is true and the
        // license is rejected; a missing date puts no bound on its side.
        if ((until != null && now.after(until)) || (from != null && now.before(from))) {
          return;
        }
      } finally {
        if (dataIn != null) try { dataIn.close(); } catch (IOException e) { }
      }

      // Reached only after every check above has passed.
      licensed = true;
    } catch (IOException e) {

    } catch (ClassNotFoundException e) {

    } finally {
      if (ois != null) try { ois.close(); } catch (IOException e) { }
    }
  }

  public Map getSystemEnvironment() throws RemoteException {
    ensureLicensed();
    Map env = System.getenv();
    RebelLogger.log("Remote: Returning system environment.");
    return env;
  }
  
  public Map getLicenseData() throws RemoteException {
    ensureLicensed();
    // Reads the locally found license rather than the one passed to initialize, and decodes its
    // inner map the same way initialize does; any failure is wrapped in a RuntimeException.
    UserLicense lisObj = LicenseUtil.findLicense(); 
    try {

      Map<?, ?> data = (Map<?, ?>) new ObjectInputStream(
                                                         (new ByteArrayInputStream(lisObj.getLicense()))).readObject();
      RebelLogger.log("Remote: Returning license data.");
      return data;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  public VersionInfo upload(byte[] content) throws RemoteException {
    ensureLicensed();
    return LiveRebelApi.uploadVersion(content);
  }

  public byte[] download(VersionInfo version) throws RemoteException {
    ensureLicensed();
    return LiveRebelApi.downloadVersion(version);
  }

  public void activate(VersionInfo version) throws RemoteException {
    ensureLicensed();
    LiveRebelApi.activateVersion(version);
  }

  public String[] getWebApps() throws RemoteException {
    ensureLicensed();
    return LiveRebelApi.listApplications();
  }

  public VersionInfo getActiveVersion(String webApp) throws RemoteException {
    ensureLicensed();
    return LiveRebelApi.getActiveVersion(webApp);
  }

  public VersionInfo[] getVersions(String webApp) throws RemoteException {
    ensureLicensed();
    return LiveRebelApi.listVersions(webApp);
  }

  public byte[] getResource(VersionInfo version, String resource) throws RemoteException {
    ensureLicensed();
    return LiveRebelApi.getResource(version, resource);
  }

  public ResourceInfo[] getAllResources(VersionInfo version) throws RemoteException {
    ensureLicensed();
    return LiveRebelApi.getAllResources(version);
  }

  /**
   * Throws an unchecked IllegalStateException rather than the RemoteException that the remote
   * methods declare.
   */
  private void ensureLicensed() {
    if (!licensed) {
      throw new IllegalStateException("The remote connection has not been initialized yet");
    }
  }
  
}
