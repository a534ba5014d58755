package com.talnolio.serversetup.investigator.dsl;

/**
 * A server's dotted version, such as "12.2.1.3.0".
 */
public class Version {

  private final String text;

  public Version(String text) {
    this.text = text.trim();
  }

  /**
   * True when the major (first) number is lower than the one given.
   */
  public boolean versionBefore(int major) {
    String first = text.split("\\.")[0];
    return Integer.parseInt(first) < major;
  }

  public String versionAsString() {
    return text;
  }
}
