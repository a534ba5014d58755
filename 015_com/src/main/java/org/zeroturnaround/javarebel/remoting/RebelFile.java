package org.zeroturnaround.javarebel.remoting;

import java.io.InputStream;

/**
 * One file received in a remoting transaction: its hash, path, resource type ("classpath" or
 * "web"), operation type ("add/change" or "delete") and, for an add or change, its content.
 */
public class RebelFile {

  private final String hash;
  private final String path;
  private final String resType;
  private final String opType;
  private final InputStream inputStream;

  public RebelFile(String hash, String path, String resType, String opType, InputStream inputStream) {
    this.hash = hash;
    this.path = path;
    this.resType = resType;
    this.opType = opType;
    this.inputStream = inputStream;
  }

  public String getHash() {
    return hash;
  }

  public String getPath() {
    return path;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public boolean isClasspath() {
    return "classpath".equals(resType);
  }

  public boolean isDelete() {
    return "delete".equals(opType);
  }
}
