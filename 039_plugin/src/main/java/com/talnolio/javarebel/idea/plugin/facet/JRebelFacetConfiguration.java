/*
 * Holds one module facet's settings and tells registered listeners about changes. The setters for
 * secure, autosync, url, remoting, manual XML and XML directory notify every listener on each
 * call, even when the value is unchanged. The scan-all-files setter notifies only on a real
 * change. The master module, delete-unindexed and HTTP auth setters store without notifying.
 * readExternal and writeExternal move the settings to and from an XML element through
 * XmlSerializer, and createEditorTabs binds the settings editor to this same instance.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.facet.ui.FacetValidatorsManager;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.xmlb.XmlSerializer;

import java.util.LinkedList;

import org.jdom.Element;

public class JRebelFacetConfiguration implements FacetConfiguration {

  /**
   * Each field is volatile on its own, with no lock spanning several fields, so a reader on
   * another thread can see some setters' new values beside others' old ones.
   */
  private volatile String masterModuleName = null;
  private volatile boolean remotingEnabled = false;
  private volatile boolean scanAllFiles = false;
  private volatile boolean autosync = false;
  /**
   * deleteUnindexed and secure start true, while every other flag starts false and every string
   * starts null.
   */
  private volatile boolean deleteUnindexed = true;
  private volatile boolean secure = true;
  private volatile String url = null;
  private volatile boolean manualXML = false;
  private volatile String xmlDir;
  private volatile boolean httpAuthEnabled = false;
  private volatile String httpUsername = null;
  private volatile String httpPassword = null;

  /**
   * Kept in registration order, which is the order every notification loop walks.
   */
  private LinkedList<JRebelFacetConfigurationListener> listeners = new LinkedList<>();

  /**
   * The single tab receives this instance, so edits made in the tab go straight through these
   * setters and reach the listeners.
   */
  public FacetEditorTab[] createEditorTabs(FacetEditorContext editorContext, FacetValidatorsManager validatorsManager) {
    return new FacetEditorTab[]{new JRebelFacetTab(editorContext, this)};
  }

  public boolean isDeleteUnindexed() {
    return deleteUnindexed;
  }

  public void setDeleteUnindexed(boolean deleteUnindexed) {
    this.deleteUnindexed = deleteUnindexed;
  }

  public boolean isSecure() {
    return secure;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
    notifyAboutSecure(secure);
  }

  public boolean isAutosync() {
    return autosync;
  }

  public void setAutosync(boolean autosync) {
    this.autosync = autosync;
    notifyAboutAutosync(autosync);
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    // Blank or whitespace-only input becomes null, so getUrl never returns a blank string: "  " is
    // stored and announced as null. Non-blank input is kept untrimmed, so " a " keeps its spaces.
    if(url != null && url.trim().isEmpty()) url = null;

    this.url = url;
    notifyAboutUrl(url);
  }

  public void readExternal(Element element) throws InvalidDataException {
    XmlSerializer.deserializeInto(this, element);
  }

  public void writeExternal(Element element) throws WriteExternalException {
    // The bean is serialized into a new element, and its children are moved into the given
    // element, replacing that element's content while its own name stays.
    element.setContent(XmlSerializer.serialize(this).removeContent());
  }

  public boolean isRemotingEnabled() {
    return remotingEnabled;
  }

  public void setRemotingEnabled(boolean remotingEnabled) {
    this.remotingEnabled = remotingEnabled;
    notifyAboutRemotingEnabled(remotingEnabled);
  }

  public boolean isManualXML() {
    return manualXML;
  }

  public void setManualXML(boolean manualXML) {
    this.manualXML = manualXML;
    notifyAboutManualXml(manualXML);
  }

  public String getXmlDir() {
    return xmlDir;
  }

  public void setXmlDir(String xmlDir) {
    this.xmlDir = xmlDir;
    notifyAboutXmlDirs(xmlDir);
  }

  public String getMasterModuleName() {
    return masterModuleName;
  }

  public void setMasterModuleName(String masterModuleName) {
    this.masterModuleName = masterModuleName;
  }

  public boolean isScanAllFiles() {
    return scanAllFiles;
  }

  public void setScanAllFiles(boolean scanAllFiles) {
    // Compared before assigning, so setting the current value again sends no event.
    boolean notify = scanAllFiles != this.scanAllFiles;
    this.scanAllFiles = scanAllFiles;
    if(notify) notifyAboutScanAllFiles(scanAllFiles);
  }

  public void addListener(JRebelFacetConfigurationListener listener) {
    // Duplicates are detected by equals with a linear scan, so each listener is called at most
    // once per event.
    if(listeners.contains(listener)) return;
    this.listeners.add(listener);
  }

  public void removeListener(JRebelFacetConfigurationListener listener) {
    this.listeners.remove(listener);
  }

  /**
   * No setter here calls this, so a caller that changes several settings fires this general event
   * itself.
   */
  public void notifyListeners() {
    for(JRebelFacetConfigurationListener listener : listeners) {
      listener.stateChanged();
    }
  }

  /**
   * A listener that adds or removes listeners during a callback makes the LinkedList iterator
   * throw ConcurrentModificationException, and an exception from one listener stops the remaining
   * ones.
   */
  private void notifyAboutXmlDirs(String dirs) {
    for (JRebelFacetConfigurationListener listener : listeners) {
      listener.xmlDirChanged(dirs);
    }
  }

  private void notifyAboutManualXml(boolean manualXml) {
    for (JRebelFacetConfigurationListener listener : listeners) {
      listener.manualXmlChanged(manualXml);
    }
  }

  private void notifyAboutPublicKey(String publicKey) {
    for (JRebelFacetConfigurationListener listener : listeners) {
      listener.publicKeyChanged(publicKey);
    }
  }

  private void notifyAboutPrivateKey(String privateKey) {
    for (JRebelFacetConfigurationListener listener : listeners) {
      listener.privateKeyChanged(privateKey);
    }
  }

  private void notifyAboutRemotingEnabled(boolean remoting) {
    for (JRebelFacetConfigurationListener listener : listeners) {
      listener.remotingEnabledChanged(remoting);
    }
  }

  private void notifyAboutUrl(String url) {
    for (JRebelFacetConfigurationListener listener : listeners) {
      listener.urlChanged(url);
    }
  }

  private void notifyAboutSecure(boolean secure) {
    for (JRebelFacetConfigurationListener listener : listeners) {
      listener.secureChanged(secure);
    }
  }

  private void notifyAboutScanAllFiles(boolean scanAllFiles) {
    for (JRebelFacetConfigurationListener listener : listeners) {
      listener.scanAllFilesChanged(scanAllFiles);
    }
  }

  private void notifyAboutAutosync(boolean autosync) {
    for (JRebelFacetConfigurationListener listener : listeners) {
      listener.autosyncChanged(autosync);
    }
  }

  public boolean isHttpAuthEnabled() {
    return httpAuthEnabled;
  }

  public String getHttpUsername() {
    return httpUsername;
  }

  public String getHttpPassword() {
    return httpPassword;
  }

  /**
   * The three HTTP auth setters only store, so listeners learn of these values only through a
   * stateChanged event.
   */
  public void setHttpAuthEnabled(boolean httpAuthEnabled) {
    this.httpAuthEnabled = httpAuthEnabled;
  }

  public void setHttpUsername(String httpUsername) {
    this.httpUsername = httpUsername;
  }

  public void setHttpPassword(String httpPassword) {
    this.httpPassword = httpPassword;
  }
}
