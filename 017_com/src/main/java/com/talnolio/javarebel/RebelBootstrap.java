/*
 * One shared instance runs startup in two steps, preInitialize and then initializeRuntime.
 * initializeRuntime runs the reload check and class-loader setup before super.initializeRuntime,
 * and the bootstrap jar check, warning and debugger setup after it.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.Install;

import java.lang.reflect.InvocationTargetException;

import org.zeroturnaround.bundled.javassist.NotFoundException;

public class RebelBootstrap extends Settings {
  private final static RebelBootstrap INSTANCE = new RebelBootstrap();

  public static void startup() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, NotFoundException {
    INSTANCE.preInitialize();
    INSTANCE.initializeRuntime();
  }

  protected void initializeRuntime() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, NotFoundException {
    ClassReloadRegistry.checkAndReload(ClassCatalog.NO_SUCH_METHOD.getClass());
    ReflectionHelper3.classReloadTriggered();
    RebelClassLoaders.init();
    super.initializeRuntime();

    checkBootstrapJar();

    printNoVerifyWarning();

    DebuggerIntegrationFactory.init();
  }

  private static void checkBootstrapJar() {
    Install.checkBootstrapJar();
  }

  private static void printNoVerifyWarning() {
    // The warning prints only when unverifiable mode is unavailable and either full capability is
    // unavailable or a fallback is needed; for example, it prints when the first two flags are
    // both false.
    if( (!ConfigFlags.isUnverifiableAvailable() && !ConfigFlags.isFullCapabilityAvailable()) ||
        (!ConfigFlags.isUnverifiableAvailable() && ConfigFlags.isFallbackNeeded())) {
      log.infoEcho("");
      log.infoEcho("'-noverify' missing, changing/adding/removing constructors will not be enabled!");
      log.infoEcho("");
    }
  }

  @Override protected boolean isAgentEnabled() {
    return true;
  }
}
