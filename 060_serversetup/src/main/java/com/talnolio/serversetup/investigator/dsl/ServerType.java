package com.talnolio.serversetup.investigator.dsl;

/**
 * The server containers that the setup recognises.
 */
public enum ServerType {
  WEBLOGIC("Oracle WebLogic", true),
  WAS("IBM WebSphere AS", true);

  private final String displayName;
  private final boolean domainBased;

  ServerType(String displayName, boolean domainBased) {
    this.displayName = displayName;
    this.domainBased = domainBased;
  }

  public String displayName() {
    return displayName;
  }

  /**
   * True when the server runs its applications in domain (or profile server) folders of its own.
   */
  public boolean isDomainBased() {
    return domainBased;
  }
}
