/*
 * Enumerates the server products a detector can report, each with a display name and a clustered
 * flag; fromString maps user text back to a constant.
 */
package com.talnolio.javarebel;

public enum ServerEdition {
  GAE(false, "Google AppEngine"),
  GERONIMO(false, "Geronimo"),
  GLASSFISH(true, "GlassFish"),
  PAYARA(true, "Payara"),
  JBOSS(false, "JBoss"),
  WILDFLY(false, "WildFly"),
  JETTY(false, "Jetty"),
  RESIN(false, "Resin"),
  TCSERVER(false, "tcServer"),
  TOMCAT(false, "Tomcat"),
  TOMEE(false, "TomEE"),
  VIRGO(false, "Virgo"),
  WAS(true, "WebSphere"),
  WLP(true, "WLP"),
  WEBLOGIC(true, "WebLogic"),
  SPRINGBOOT(false, "SpringBoot"),
  NIFI(false, "Apache NiFi"),
  UNKNOWN(false, "Unknown");

  private final boolean clustered;
  private final String displayName;

  private ServerEdition(boolean clustered, String displayName) {
    this.clustered = clustered;
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean isClustered() {
    return clustered;
  }

  /**
   * Null or empty input gives null. Otherwise the trimmed text is matched, ignoring case, against
   * both the constant name and the display name, so "google appengine" and "gae" both give GAE; no
   * match gives null.
   */
  public static ServerEdition fromString(String edition) {
    if (edition == null || edition.length() == 0) return null;
    edition = edition.trim();

    ServerEdition result = null;
    for (ServerEdition e: values()) {
      if (e.name().equalsIgnoreCase(edition)  ||
          e.displayName.equalsIgnoreCase(edition) ) {
        result = e;
      }
    }
    return result;
  }
}
