/*
 * Holds the debugger's feature switches as overridable methods with fixed defaults, plus one
 * process-wide instance that callers read through getInstance or replace through setInstance. The
 * only state read from outside is the step-into-code flag, taken once from JRebelConfiguration in
 * the constructor. handleFields, handleMethods and handleReloading all return canCallRebelRuntime,
 * so a subclass that overrides that one method changes all three.
 */
package com.talnolio.jdi.util;

import com.talnolio.jdi.proxy.DefaultFactoryBuilder;
import com.talnolio.jdi.proxy.FactoryBuilder;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.NopLoggerFactory;

import java.io.File;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class Configuration {

  /**
   * Null until the first getInstance or setInstance call; it is read and written only inside the
   * static synchronized methods, which share the class lock.
   */
  private static Configuration instance;

  /**
   * These type codes sit in the top byte of the long IDE codes below, and getIDEType recovers them
   * from ideIdentificationAsCode.
   */
  public static final int IDETYPE_UNKNOWN = 0;
  public static final int IDETYPE_NETBEANS = 1;
  public static final int IDETYPE_ECLIPSE = 2;
  public static final int IDETYPE_JDEVELOPER = 3;
  public static final int IDETYPE_IDEA = 4;

  // Test code
  public static final int IDETYPE_TEST = 255;

  /**
   * For example, IDE_ECLIPSE is 2 << 56 = 0x0200000000000000. IDE_TEST is 255 << 56, which is
   * negative as a long, but the unsigned shift in getIDEType still yields 255.
   */
  public static final long IDE_UNKNOWN = ((0L) << 56);
  public static final long IDE_NETBEANS = ((long) IDETYPE_NETBEANS << 56);
  public static final long IDE_ECLIPSE = ((long) IDETYPE_ECLIPSE << 56);
  public static final long IDE_JDEVELOPER = ((long) IDETYPE_JDEVELOPER << 56);
  public static final long IDE_IDEA = ((long) IDETYPE_IDEA << 56);
  public static final long IDE_TEST = ((long) IDETYPE_TEST << 56); // Test code

  /**
   * Fixed when the object is built, so a later change to the client setting has no effect on an
   * existing instance.
   */
  private final boolean stepIntoJRebelCode;

  public Configuration() {
    boolean stepIntoRebel = false;
    try {
      stepIntoRebel =
        JRebelConfiguration.getDefault().getBoolean("rebel.ide.step_into_rebel_code", false);
    } catch (NoClassDefFoundError ncdfe) {
      // When the JRebel client classes are absent at runtime, the lookup throws
      // NoClassDefFoundError; the flag then stays false, so preventSteppingToRebelCode returns
      // true.
      stepIntoRebel = false;
    }

    stepIntoJRebelCode = stepIntoRebel;
  }

  /**
   * Builds the default configuration lazily; synchronization ensures that concurrent first callers
   * share one instance.
   */
  public static synchronized Configuration getInstance() {
    if (instance == null) {
      instance = new Configuration();
    }

    return instance;
  }

  /**
   * The argument must be non-null. It is stored before any logging, and the settings are then
   * dumped through the new instance's own doExternalLog, which does nothing unless a subclass
   * overrides it.
   */
  public static synchronized void setInstance(Configuration configuration) {
    instance = configuration;
    instance.doExternalLog("---Changed configuration");
    instance.doExternalLog("File to log JDI Exceptions : " + instance.getFileToLogJDIExceptions());
    instance.doExternalLog("Hide Rebel Stack Frames : " + instance.hideRebelStackFrames());
    instance.doExternalLog("Hide Rebel Threads : " + instance.hideRebelThreads());
    instance.doExternalLog("Hide Rebel Classes : " + instance.hideRebelClasses());
    instance.doExternalLog("Don't expose versioned types : " + instance.dontExposeVersionedTypes());
    instance.doExternalLog("Fix That : " + instance.fixThat());
    instance.doExternalLog("Can call Rebel runtime : " + instance.canCallRebelRuntime());
    instance.doExternalLog(
      "Prevent stepping to Rebel code: " + instance.preventSteppingToRebelCode());
    instance.doExternalLog("Must resume the DebuggerThread: " + instance.mustResumeDebuggerThread());
    instance.doExternalLog("Pump events: " + instance.pumpEvents());
    instance.doExternalLog("Async attach: " + instance.asyncAttach());

    instance.doExternalLog("IDE identificator: " + instance.ideIdentification());
    instance.doExternalLog(
      "IDE identificator as code: 0x" + Long.toHexString(instance.ideIdentificationAsCode()));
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

  /**
   * Null here means no exception log file is configured.
   */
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
   * Depends on canCallRebelRuntime rather than a constant, so it follows a subclass's override of
   * that method.
   */
  public boolean handleFields() {
    return canCallRebelRuntime();
  }

  public boolean handleMethods() {
    return canCallRebelRuntime();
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

  /**
   * Controls whether method entry events should be faked.
   */
  public boolean fakeMethodEntryEvents() {
    return false;
  }

  /**
   * The inverse of the flag read at construction; it defaults to true when the setting is absent.
   */
  public boolean preventSteppingToRebelCode() {
    return !stepIntoJRebelCode;
  }

  @Deprecated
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
    return 0L;
  }

  /**
   * Each call returns a new builder, including the call made while logging in setInstance.
   */
  public FactoryBuilder getWrapperProxyBuilder() {
    return new DefaultFactoryBuilder();
  }

  public LoggerFactory getLoggerFactory() {
    return new NopLoggerFactory();
  }

  /**
   * A no-op by default, so the output of setInstance is discarded unless a subclass overrides this
   * method.
   */
  public void doExternalLog(String logLine) {
  }

  /**
   * The directory of the user's settings; IDEs name the one their JRebel client uses.
   */
  public File getUserHomeDir() {
    // Resolved from the user.home system property on each call.
    return new File(System.getProperty("user.home"));
  }

  public VMConnectionController getVMConnectionController() {
    return null;
  }

  /**
   * The unsigned shift keeps only the top byte, for example 0x0400000000000000 >>> 56 = 4; the
   * default code of 0 gives 0.
   */
  public int getIDEType() {
    return (int) (ideIdentificationAsCode() >>> 56);
  }

  public boolean disableLogAfterResume() {
    return false;
  }
}
