package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.Label;
import com.talnolio.javarebel.MethodVisitor;

import java.util.Collection;

/**
 * {@link org.zeroturnaround.javarebel.integration.IntegrationPlugin} related integration methods.
 */
public interface PluginIntegration {
  boolean arePluginsDisabled(ClassLoader cl);
  boolean arePluginsDisabled(ClassLoader cl, boolean isWebAppClassLoader);
  boolean isWebappClassLoader(ClassLoader cl);
  boolean isWebappClassLoaderPluginsDisabled(ClassLoader cl);
  void setWebappsClassLoaderPluginsDisabled(ClassLoader cl, boolean disabled);
  void validatePlugin(byte[] pluginBytes);
  Collection getBootPluginClasses();
  /**
   * Returns a name, not a verdict; the shown implementation builds it from the agent class name.
   */
  String startupDoneCheck();
  /**
   * Emits the same check as bytecode: reads the started flag and jumps to label while it is false.
   */
  void startupDoneCheck(MethodVisitor mv, Label label);
}
