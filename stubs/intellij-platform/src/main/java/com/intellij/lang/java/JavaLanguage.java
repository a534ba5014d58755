// Compile-only stand-in for the IntelliJ platform class com.intellij.lang.java.JavaLanguage (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.lang.java;

import com.intellij.lang.Language;

public class JavaLanguage extends Language {
  public static final JavaLanguage INSTANCE = new JavaLanguage();

  private JavaLanguage() {
    super("JAVA", "text/java", "application/x-java", "text/x-java");
  }
}
