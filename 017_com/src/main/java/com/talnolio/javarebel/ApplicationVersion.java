package com.talnolio.javarebel;

/**
 * One stored version of an application: its id and the metadata kept beside its content.
 */
public class ApplicationVersion {

  private final String id;
  private final VersionInfo info;

  public ApplicationVersion(String id, VersionInfo info) {
    this.id = id;
    this.info = info;
  }

  public String getId() {
    return id;
  }

  public String getChecksum() {
    return info.getChecksum();
  }
}
