/*
 * Per-module JRebel facet settings, written to and read from XML by the IDE's XmlSerializer and
 * edited through one JRebelFacetTab. JRebelFacet reads the private key, secure flag, remoting flag
 * and URL from here to decide whether remoting is ready.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.facet.ui.FacetValidatorsManager;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.xmlb.XmlSerializer;

import org.jdom.Element;

public class JRebelFacetConfiguration implements FacetConfiguration {


  /**
   * Defaults: remoting off, rebel generation on, autosync off, secure on, deleting unindexed on,
   * manual XML off, and no keys or URL.
   */
  private boolean remotingEnabled = false;
  private boolean generateRebel = true;
  private boolean autosync = false;
  private boolean secure = true;
  private boolean deleteUnindexed = true;
  private String privateKey = null;
  private String publicKey = null;
  private String url = null;
  private boolean manualXML = false;
  /**
   * Has no initializer, so it starts as null.
   */
  private String xmlDir;


  public FacetEditorTab[] createEditorTabs(FacetEditorContext editorContext, FacetValidatorsManager facetValidatorsManager) {
    // Each call builds a new tab and passes it this instance, so the tab works on this object and
    // not on a copy made here.
    return new FacetEditorTab[]{new JRebelFacetTab(editorContext, this)};
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  public boolean isSecure() {
    return secure;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  public boolean isAutosync() {
    return autosync;
  }

  public void setAutosync(boolean autosync) {
    this.autosync = autosync;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    if (url != null && url.trim().isEmpty()) {
      url = null;
    }
    this.url = url;
  }

  public String getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(String publicKey) {
    this.publicKey = publicKey;
  }

  public boolean isGenerateRebel() {
    return generateRebel;
  }

  public void setGenerateRebel(boolean generateRebel) {
    this.generateRebel = generateRebel;
  }

  public void readExternal(Element element) throws InvalidDataException {
    // Fills this existing object from the element rather than making a new one, so settings the
    // element lacks keep their current values.
    XmlSerializer.deserializeInto(this, element);
  }

  public void writeExternal(Element element) throws WriteExternalException {
    // The serializer builds a new element and its children are moved into the supplied one. This
    // replaces that element's old content but keeps the element the IDE passed in.
    element.setContent(XmlSerializer.serialize(this).removeContent());
  }

  public boolean isRemotingEnabled() {
    return remotingEnabled;
  }

  public void setRemotingEnabled(boolean remotingEnabled) {
    this.remotingEnabled = remotingEnabled;
  }

  public boolean isManualXML() {
    return manualXML;
  }

  public void setManualXML(boolean manualXML) {
    this.manualXML = manualXML;
  }

  public String getXmlDir() {
    return xmlDir;
  }

  public void setXmlDir(String xmlDir) {
    this.xmlDir = xmlDir;
  }

  public boolean isDeleteUnindexed() {
    return deleteUnindexed;
  }

}
