/*
 * Value object for one changed class or resource. It holds who reported the change, the path,
 * whether it is a classpath or web item, whether it is an add or a delete, and the content stream.
 */
package com.talnolio.javarebel;

import java.io.InputStream;

/**
 * Immutable describion of an single resource/class change.
 */
public class ResourceChange {
  /**
   * Values for action. isDelete tests only for DELETE, so any other action, null included, reads
   * as not a delete.
   */
  public static final String ADD_OR_CHANGE = "add/change";
  public static final String DELETE = "delete";
  /**
   * Values for type. isClasspath is false for WEB and for any other value, including null.
   */
  public static final String CLASSPATH = "classpath";
  public static final String WEB = "web";
  private final String path;
  private final String type;
  private final String action;
  private final InputStream content;
  private final String source;

  public ResourceChange(String source, String path, String type, String action, InputStream content) {
    this.source = source;
    this.path = path;
    this.type = type;
    this.action = action;
    this.content = content;
  }

  public String getPath() {
    return path;
  }

  public boolean isClasspath() {
    return CLASSPATH.equals(type);
  }

  public boolean isDelete() {
    return DELETE.equals(action);
  }

  public InputStream getContent() {
    return content;
  }

  public String getSource() {
    return source;
  }
}
