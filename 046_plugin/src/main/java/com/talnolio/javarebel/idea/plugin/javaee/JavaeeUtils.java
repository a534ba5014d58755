package com.talnolio.javarebel.idea.plugin.javaee;

/**
 * Whether the IDE has its Java EE support (the web facets), which editions without it lack.
 */
public class JavaeeUtils {

  public static boolean isJavaeePresent() {
    try {
      Class.forName("com.intellij.javaee.web.facet.WebFacet", false, JavaeeUtils.class.getClassLoader());
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }
}
