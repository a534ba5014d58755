/*
 * Declares the plugin hooks: whether plugins are disabled for a loader, which plugin classes load
 * at boot, and three ways to test whether startup is done.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.cqi;
import com.talnolio.javarebel.cqk;

import java.util.Collection;

public interface PluginIntegration {

  boolean arePluginsDisabled(ClassLoader cl);

  Collection<Class<?>> getBootPluginClasses();

  String startupDoneCheck();

  boolean startupDone();

  void startupDoneCheck(cqk mg, cqi label);

}
