/*
 * Plain settings bean for remoting: the auto-sync and secure flags, both true by default, the key
 * strings, and the application URL. A null field means the value is unset.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

public class RemotingState {
  private boolean autosync = true;
  private boolean secure = true;
  private String privateKey;
  private String publicKey;
  private String lastApplicationUrl;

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

  /**
   * The URL is written through setLastApplicationUrl but read back here under a different name.
   */
  public String getUrl() {
    return lastApplicationUrl;
  }

  public void setLastApplicationUrl(String lastApplicationUrl) {
    this.lastApplicationUrl = lastApplicationUrl;
  }

  public String getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(String publicKey) {
    this.publicKey = publicKey;
  }
}
