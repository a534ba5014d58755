/*
 * Supplies process-wide settings as overridable methods with fixed defaults, so a subclass changes
 * behaviour by overriding only the methods it needs. One shared instance is created lazily by
 * getInstance or replaced through setInstance, which then reports every setting through the new
 * instance's doExternalLog. Several switches derive from canCallRebelRuntime. The IDE type is
 * packed into the top byte of a 64-bit identification code, and getIDEType unpacks it.
 */
package com.talnolio.jdi.util;

import com.talnolio.jdi.proxy.DefaultFactoryBuilder;
import com.talnolio.jdi.proxy.FactoryBuilder;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.NopLoggerFactory;

import java.io.File;

public class Configuration {

  /**
   * Shared instance, read and written only inside the two synchronized static methods, so
   * concurrent first calls to getInstance cannot build two defaults.
   */
  private static Configuration instance;

  public static final int IDETYPE_UNKNOWN = 0;
  public static final int IDETYPE_NETBEANS = 1;
  public static final int IDETYPE_ECLIPSE = 2;
  public static final int IDETYPE_JDEVELOPER = 3;
  public static final int IDETYPE_IDEA = 4;

  /**
   * Uses the full top byte, so IDE_TEST has its sign bit set and is negative as a long; getIDEType
   * must shift without sign extension to get 255 back.
   */
  public static final int IDETYPE_TEST = 0xFF;

  // The IDE type is kept in the highest byte of the identification code
  public static final long IDE_UNKNOWN = ((long) IDETYPE_UNKNOWN) << (64 - 8);
  public static final long IDE_NETBEANS = ((long) IDETYPE_NETBEANS) << (64 - 8);
  public static final long IDE_ECLIPSE = ((long) IDETYPE_ECLIPSE) << (64 - 8);
  public static final long IDE_JDEVELOPER = ((long) IDETYPE_JDEVELOPER) << (64 - 8);
  public static final long IDE_IDEA = ((long) IDETYPE_IDEA) << (64 - 8);
  public static final long IDE_TEST = ((long) IDETYPE_TEST) << (64 - 8);

  /**
   * Lazily creates a base Configuration with the defaults below when none has been set.
   */
  public static synchronized Configuration getInstance() {
    if (instance == null) {
      instance = new Configuration();
    }
    return instance;
  }

  /**
   * Replaces the shared instance and logs every setting through the new instance, whose methods
   * supply both the values and the log target; with the base doExternalLog nothing is written. c
   * must not be null: it is stored before the first call, so null throws NullPointerException and
   * leaves the field null, and the next getInstance then builds a default.
   */
  public static synchronized void setInstance(Configuration c) {
    instance = c;
    instance.doExternalLog("---Changed configuration");
    instance.doExternalLog("File to log JDI Exceptions : " + instance.getFileToLogJDIExceptions());
    instance.doExternalLog("Hide Rebel Stack Frames : " + instance.hideRebelStackFrames());
    instance.doExternalLog("Hide Rebel Threads : " + instance.hideRebelThreads());
    instance.doExternalLog("Hide Rebel Classes : " + instance.hideRebelClasses());
    instance.doExternalLog("Don't expose versioned types : " + instance.dontExposeVersionedTypes());
    instance.doExternalLog("Fix That : " + instance.fixThat());
    instance.doExternalLog("Can call Rebel runtime : " + instance.canCallRebelRuntime());
    instance.doExternalLog("Prevent stepping to Rebel code: " + instance.preventSteppingToRebelCode());
    instance.doExternalLog("Print income events to console: " + instance.printIncomingEventsToConsole());
    instance.doExternalLog("Must resume the DebuggerThread: " + instance.mustResumeDebuggerThread());
    instance.doExternalLog("Pump events: " + instance.pumpEvents());
    instance.doExternalLog("Async attach: " + instance.asyncAttach());
    instance.doExternalLog("IDE identificator: " + instance.ideIdentification());
    instance.doExternalLog("IDE identificator as code: 0x" + Long.toHexString(instance.ideIdentificationAsCode()));
    instance.doExternalLog("IDE type as code: 0x" + Integer.toHexString(instance.getIDEType()));
    instance.doExternalLog("Wrapper proxy builder: " + instance.getWrapperProxyBuilder());
    instance.doExternalLog("Logger factory : " + instance.getLoggerFactory());
    instance.doExternalLog("Handle fields : " + instance.handleFields());
    instance.doExternalLog("Handle methods : " + instance.handleMethods());
    instance.doExternalLog("Handle stepping : " + instance.handleStepping());
    instance.doExternalLog("Handle breakpoints : " + instance.handleBreakpoints());
    instance.doExternalLog("Handle reloading: " + instance.handleReloading());
    instance.doExternalLog("------------------------");
  }

  public File getFileToLogJDIExceptions() {
    return null;
  }

  public boolean hideRebelStackFrames() {
    return true;
  }

  public boolean hideRebelThreads() {
    return true;
  }

  public boolean hideRebelClasses() {
    return true;
  }

  public boolean dontExposeVersionedTypes() {
    return true;
  }

  public boolean fixThat() {
    return true;
  }

  /**
   * Follows canCallRebelRuntime, as handleMethods and handleReloading do, so a subclass that
   * returns false only there also turns these three off.
   */
  public boolean handleFields() {
    return canCallRebelRuntime();
  }

  public boolean handleMethods() {
    return canCallRebelRuntime();
  }

  public boolean handleInnerClasses() {
    return false;
  }

  public boolean canCallRebelRuntime() {
    return true;
  }

  public boolean handleStepping() {
    return true;
  }

  public boolean handleBreakpoints() {
    return true;
  }

  public boolean preventSteppingToRebelCode() {
    return true;
  }

  public boolean printIncomingEventsToConsole() {
    return false;
  }

  public boolean handleReloading() {
    return canCallRebelRuntime();
  }

  public boolean mustResumeDebuggerThread() {
    return true;
  }

  public boolean pumpEvents() {
    return false;
  }

  public boolean asyncAttach() {
    return false;
  }

  public void removeCacedData() {
  }

  public String ideIdentification() {
    return "Unknown";
  }

  public long ideIdentificationAsCode() {
    return IDE_UNKNOWN;
  }

  /**
   * Builds a new object on every call, as getLoggerFactory does, so repeated calls do not share an
   * instance.
   */
  public FactoryBuilder getWrapperProxyBuilder() {
    return new DefaultFactoryBuilder();
  }

  public LoggerFactory getLoggerFactory() {
    return new NopLoggerFactory();
  }

  /**
   * Does nothing by default, so the report written by setInstance appears only when a subclass
   * overrides this.
   */
  public void doExternalLog(String text) {
  }

  public VMConnectionController getVMConnectionController() {
    return null;
  }

  /**
   * Unpacks the top byte with an unsigned shift: IDE_TEST is 0xFF00000000000000, and >>> 56 yields
   * 0xFF = 255, where a signed >> would give -1. The default IDE_UNKNOWN gives 0.
   */
  public int getIDEType() {
    return (int) (ideIdentificationAsCode() >>> (64 - 8));
  }

}
