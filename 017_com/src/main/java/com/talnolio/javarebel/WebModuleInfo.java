/*
 * Holds a context path and its full URLs; urls is null when the host has no roots.
 */
package com.talnolio.javarebel;

import java.util.List;

public class WebModuleInfo {

  public final String path;
  public final List urls; // String

  public WebModuleInfo(String path, List urls) {
    this.path = path;
    this.urls = urls;
  }

  public String toString() {
    return "Path: " + path + "; URLs: " + urls;
  }

}
