/*
 * Holds per-project plugin settings: an RSA key pair kept as hex strings and a flag for a
 * missing-rebel.xml notification. The IDE persists these settings through its state storage. When
 * the component initialises, the stored keys are checked with RemotingUtils.verify, and a new pair
 * is generated if the check fails. getState gives the IDE this same instance, and loadState copies
 * loaded values into it, so every reader shares one object.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.talnolio.javarebel.idea.plugin.remoting.RemotingUtils;
import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The default storage writes into the project file; directory-based projects use rebel_project.xml
 * under the config directory instead.
 */
@State(name = "JRebel Project data", storages = {@Storage(id = "default", file = "$PROJECT_FILE$"), @Storage(id = "dir", file = "$PROJECT_CONFIG_DIR$/rebel_project.xml", scheme = StorageScheme.DIRECTORY_BASED)})
public class JRebelProjectProperties implements ProjectComponent, PersistentStateComponent<JRebelProjectProperties> {
  
  private String privateKey = null;
  private String publicKey = null;
  private boolean showRebelXmlMissingNotification = true;
  
  public void initComponent() {
    initKeys();    
  }

  private void initKeys() {
    // Whenever verification fails, both keys are replaced from one generated pair, so the stored
    // halves always match.
    if (!RemotingUtils.verify(getPrivateKey(), getPublicKey())) {
      // regenerate, but modify and make persistent the same instance
      RSAHelper.KeyPair kp = RSAHelper.generateKeyPair();
      setPrivateKey(IoUtil.toHex(kp.getPrivate()));
      setPublicKey(IoUtil.toHex(kp.getPublic()));
    }
    
  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return "JRebelProjectProperties";
  }

  public void projectOpened() {
  }

  public void projectClosed() {
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }
  
  public String getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(String publicKey) {
    this.publicKey = publicKey;
  }

  
  public boolean isShowRebelXmlMissingNotification() {
    return showRebelXmlMissingNotification;
  }
  
  public void setShowRebelXmlMissingNotification(boolean newState) {
    showRebelXmlMissingNotification = newState;
  }

  @Override
  public JRebelProjectProperties getState() {
    // The serializer reads the live fields, including keys regenerated in initKeys.
    return this;
  }

  @Override
  public void loadState(JRebelProjectProperties state) {
    // copyBean fills this instance rather than replacing it, so existing references see the loaded
    // values.
    XmlSerializerUtil.copyBean(state, this);
  }

 
}
