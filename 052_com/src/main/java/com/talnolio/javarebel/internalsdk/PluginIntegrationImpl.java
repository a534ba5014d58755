/*
 * Implements the plugin hooks by delegating the disabled check to SDKIntegrationImpl and taking
 * startup state from the static flag VmBooted.booted. That one flag is read directly, named as a
 * string, or tested by emitted bytecode. The boot plugin classes are IntegrationPlugin plus djx,
 * which is loaded by name when this class initializes.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.javarebel.cqi;
import com.talnolio.javarebel.cqk;
import com.talnolio.javarebel.cqv;
import com.talnolio.jrebelbase.VmBooted;

import java.util.Arrays;
import java.util.Collection;

import org.zeroturnaround.javarebel.integration.IntegrationPlugin;

public class PluginIntegrationImpl implements PluginIntegration {

  /**
   * Resolved once during class initialization; if djx cannot be loaded, the IllegalStateException
   * makes initializing this class fail.
   */
  private static final Class<?> djxClass = loadDjxClass();

  private static Class<?> loadDjxClass() {
    try {
      return Class.forName("com.talnolio.javarebel.djx");
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public boolean arePluginsDisabled(ClassLoader cl) {
    return SDKIntegrationImpl.arePluginsDisabled(cl);
  }

  @Override
  public Collection<Class<?>> getBootPluginClasses() {
    return Arrays.<Class<?>>asList(IntegrationPlugin.class, djxClass);
  }

  /**
   * Yields com.talnolio.jrebelbase.VmBooted.booted, the same static field that startupDone()
   * reads.
   */
  @Override
  public String startupDoneCheck() {
    return VmBooted.class.getName()+".booted";
  }

  @Override
  public boolean startupDone() {
    return VmBooted.booted;
  }

  /**
   * The emitted code reads the boolean field and jumps to label when it is false, the same test as
   * startupDone() but without calling it.
   */
  @Override
  public void startupDoneCheck(cqk mg, cqi label) {
    // GETSTATIC VmBooted.booted
    mg.a(178, cqv.a_8(VmBooted.class), "booted", "Z");
    // IFEQ label
    mg.a(153, label);
  }

}
