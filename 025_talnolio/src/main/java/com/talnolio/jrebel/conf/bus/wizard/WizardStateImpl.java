/*
 * Holds the wizard's settings in fields with defaults and relays each change to registered
 * listeners. Each setter stores its value and then calls this class's own WizardStateListener
 * method for that event. That method logs at debug level, except for the connection, license and
 * registration events, and forwards the value to every listener in the order they were added. Item
 * and boolean setters skip both steps when the value is unchanged. setRedeployTime,
 * setConnectionPossible, setHasValidLicense and setRegistrationCompleted notify on every call.
 */
package com.talnolio.jrebel.conf.bus.wizard;

import com.talnolio.jrebel.conf.bus.Item;
import com.talnolio.jrebel.conf.bus.option.FileOption;
import com.talnolio.jrebel.conf.bus.option.FileOptionImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements WizardStateListener only to fan events out; it never adds itself to listeners, so
 * calling one of its callbacks directly notifies listeners without changing any field.
 */
public class WizardStateImpl implements WizardState, WizardStateListener {

  private static final Log log = LogFactory.getLog(WizardStateImpl.class);

  private Item ide = IDE.DEFAULT;

  private boolean mavenUsed = false;
  
  private boolean applicationConfiguredManually = false;

  /**
   * Starts true, and changing the IDE does not touch it, so it can stay true while
   * isStartContainerFromIDESupported returns false.
   */
  private boolean startServerFromIDE = true;

  /**
   * getServersAvailable throws unless this equals JavaVersion.V15_PLUS, V14 or IBM.
   */
  private Item javaVersion = JavaVersion.DEFAULT;
  
  private Item operatingSystem = OperatingSystem.DEFAULT;

  /**
   * Changing the Java version leaves this as it is, so it need not be in the current
   * getServersAvailable list.
   */
  private Item server = Server.DEFAULT;
  
  /**
   * Created once; licenseFile returns this same object every time, and nothing here replaces it.
   */
  private FileOption licenseFile = new FileOptionImpl("rebel.license");
  
  /**
   * Starts at 146; setRedeployTime takes any int, zero and negative included, without a range
   * check.
   */
  private int redeployTime = 146;
  
  /**
   * Raw list, cast to WizardStateListener on each read; duplicates are kept, so a listener added
   * twice is notified twice.
   */
  private final List listeners = new ArrayList();

  private boolean connectionStatus;
  
  private boolean licenseStatus;

  private boolean registrationCompleted;

  public Item getIDE() {
    return ide;
  }

  public void setIDE(Item ide) {
    if (ide == null) throw new IllegalArgumentException();
    // Null was refused above, and equals is called on the stored value, so the starting
    // IDE.DEFAULT must be non-null; an equal IDE returns without any event.
    if (this.ide.equals(ide)) return;

    this.ide = ide;

    // Runs after the assignment, so a listener that calls getIDE already sees the new value.
    ideChanged(ide);
  }

  public boolean isMavenUsed() {
    return mavenUsed;
  }

  public void setMavenUsed(boolean mavenUsed) {
    if (this.mavenUsed == mavenUsed) return;

    this.mavenUsed = mavenUsed;

    mavenUsedChanged(mavenUsed);
  }
  
  public boolean isApplicationConfiguredManually() {
    return applicationConfiguredManually;
  }
  
  public void setApplicationConfiguredManually(boolean enabled) {
    if (applicationConfiguredManually == enabled) return;

    this.applicationConfiguredManually = enabled;

    applicationConfiguredManuallyChanged(enabled);
  }

  public boolean isStartServerFromIDE() {
    return startServerFromIDE;
  }

  public void setStartServerFromIDE(boolean startContainerFromIDE) {
    if (startServerFromIDE == startContainerFromIDE) return;

    this.startServerFromIDE = startContainerFromIDE;

    startServerFromIDEChanged(startContainerFromIDE);
  }

  public boolean isStartContainerFromIDESupported() {
    // True only for these five IDE constants, compared with equals; it reports support but never
    // changes startServerFromIDE.
    return IDE.ECLIPSE.equals(ide) ||  
           IDE.MYECLIPSE.equals(ide) ||
           IDE.INTELLIJ_8.equals(ide) ||
           IDE.INTELLIJ_10.equals(ide) ||
           IDE.NETBEANS.equals(ide);
  }

  public Item getJavaVersion() {
    return javaVersion;
  }
  
  public void setJavaVersion(Item javaVersion) {
    if (javaVersion == null) throw new IllegalArgumentException();
    if (this.javaVersion.equals(javaVersion)) return;

    this.javaVersion = javaVersion;

    javaVersionChanged(javaVersion);
  }
    
  public Item getOperatingSystem() {
    return operatingSystem;
  }
  
  public void setOperatingSystem(Item operatingSystem) {
    if (operatingSystem == null) throw new IllegalArgumentException();
    if (this.operatingSystem.equals(operatingSystem)) return;

    this.operatingSystem = operatingSystem;

    operatingSystemChanged(operatingSystem);
  }
    
  public Item[] getServersAvailable() {
    // Returns the shared Server arrays themselves, not copies; after
    // setJavaVersion(JavaVersion.IBM), for example, this gives ALL_IBM with its two entries, while
    // any other version setJavaVersion accepted ends in IllegalArgumentException.
    if (JavaVersion.V15_PLUS.equals(javaVersion)) return Server.ALL_V15;
    if (JavaVersion.V14.equals(javaVersion)) return Server.ALL_V14;
    if (JavaVersion.IBM.equals(javaVersion)) return Server.ALL_IBM;
    throw new IllegalArgumentException("Unknown Java Version: " + javaVersion);
  }

  public Item getServer() {
    return server;
  }

  public void setServer(Item server) {
    if (server == null) throw new IllegalArgumentException();
    if (this.server.equals(server)) return;

    this.server = server;

    serverChanged(server);
  }
  
  public int getRedeployTime() {
    return redeployTime;
  }
  
  public void setRedeployTime(int redeployTime) {
    // There is no equality check, so setting the same time again still notifies every listener.
    this.redeployTime = redeployTime;
    
    redeployTimeChanged(redeployTime);
  }

  /**
   * ArrayList accepts null, but the next notification then throws NullPointerException at that
   * entry.
   */
  public void addListener(WizardStateListener listener) {
    listeners.add(listener);
  }

  public void removeListener(WizardStateListener listener) {
    // Removes only the first equal entry, so a listener added twice stays registered once.
    listeners.remove(listener);
  }

  public void ideChanged(Item ide) {
    // The guard skips building the message string when debug logging is off.
    if (log.isDebugEnabled()) {
      log.debug("New IDE: " + ide);
    }

    // Iterates the live list: a listener that adds or removes listeners during the loop may cause
    // ConcurrentModificationException. An exception from any listener leaves the field already
    // changed, and the listeners after it miss the event.
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      listener.ideChanged(ide);
    }
  }
  
  public void mavenUsedChanged(boolean mavenUsed) {
    if (log.isDebugEnabled()) {
      log.debug("New Maven Used: " + mavenUsed);
    }

    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      listener.mavenUsedChanged(mavenUsed);
    }
  }
  
  public void applicationConfiguredManuallyChanged(boolean enabled) {
    if (log.isDebugEnabled()) {
      log.debug("New Application Configured Manually: " + enabled);
    }

    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      listener.applicationConfiguredManuallyChanged(enabled);
    }
  }
  
  public void startServerFromIDEChanged(boolean startContainerFromIDE) {
    if (log.isDebugEnabled()) {
      log.debug("New Start Server from IDE: " + startContainerFromIDE);
    }
    
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      listener.startServerFromIDEChanged(startContainerFromIDE);
    }
  }
    
  public void javaVersionChanged(Item javaVersion) {
    if (log.isDebugEnabled()) {
      log.debug("New Java Version: " + javaVersion);
    }

    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      listener.javaVersionChanged(javaVersion);
    }
  }

  public void operatingSystemChanged(Item operatingSystem) {
    if (log.isDebugEnabled()) {
      log.debug("New Operating System: " + operatingSystem);
    }

    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      listener.operatingSystemChanged(operatingSystem);
    }
  }
  
  public void serverChanged(Item server) {
    if (log.isDebugEnabled()) {
      log.debug("New Server: " + server);
    }

    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      listener.serverChanged(server);
    }
  }

  public void redeployTimeChanged(int redeployTime) {
    if (log.isDebugEnabled()) {
      log.debug("New redeploy time: " + redeployTime);
    }

    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      listener.redeployTimeChanged(redeployTime);
    }
  }

  public FileOption licenseFile() {
    return licenseFile;
  }

  public boolean isConnectionPossible() {
    return connectionStatus;
  }

  public void setConnectionPossible(boolean connectionStatus) {
    this.connectionStatus = connectionStatus;
    
    connectionStatusChanged(connectionStatus);
  }

  /**
   * Logs nothing, like the license and registration callbacks below.
   */
  public void connectionStatusChanged(boolean connectionStatus) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      listener.connectionStatusChanged(connectionStatus);
    }
  }

  public boolean hasValidLicense() {
    return licenseStatus;
  }

  public void setHasValidLicense(boolean hasValidLicense) {
    this.licenseStatus = hasValidLicense;
    licenseStatusChanged(licenseStatus);
  }

  public void licenseStatusChanged(boolean hasValidLicense) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      // Passes the licenseStatus field, which setHasValidLicense has just assigned.
      listener.licenseStatusChanged(licenseStatus);
    }
  }

  public boolean isRegistrationCompleted() {
    return registrationCompleted;
  }
  
  public void setRegistrationCompleted(boolean registrationCompleted) {
    // Assigned before the callback, because the callback forwards this field rather than its
    // parameter.
    this.registrationCompleted = registrationCompleted;
    registrationCompleted(registrationCompleted);
  }

  public void registrationCompleted(boolean completed) {
    for (Iterator it = listeners.iterator(); it.hasNext();) {
      WizardStateListener listener = (WizardStateListener)it.next();
      listener.registrationCompleted(registrationCompleted);
    }
  }
  
}
