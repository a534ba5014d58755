/*
 * Returns the package's implementation title, falling back to the jar manifest's
 * Implementation-Title attribute when the package reports none.
 */
package com.talnolio.javarebel;

public class ImplementationInfo {

  public static String getImplementationTitle2() {
    String title = ImplementationInfo.class.getPackage().getImplementationTitle();
    if (title == null) {
      title = ManifestAttributes.getManifestValue("Implementation-Title");
    }
    return title;
  }
}
