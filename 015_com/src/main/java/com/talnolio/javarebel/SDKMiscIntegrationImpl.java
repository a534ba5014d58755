package com.talnolio.javarebel;

import com.talnolio.reload.InstrumentationHolder;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.PropertyResourceBundle;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.zeroturnaround.javarebel.MiscIntegration;
import org.zeroturnaround.javarebel.ResourceBundleContentProvider;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Implementation of the {@link MiscIntegration} SDK entry point, loaded by name by
 * MiscIntegrationFactory.
 */
public class SDKMiscIntegrationImpl implements MiscIntegration {

  /**
   * Packages of the plugins, which are loaded like application classes rather than from the agent.
   */
  private static final String PLUGIN_PACKAGE = "org.zeroturnaround.jrebel.";

  private static final Set<ClassLoader> noWaitForPluginInit = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());

  /**
   * While entered, class loader lookups see the loader's own resources (see
   * SDKIntegrationImpl.isResourceReplaced).
   */
  public void enterResourceMonitor() {
    GuardFacade.enter();
  }

  public void exitResourceMonitor() {
    GuardFacade.exit();
  }

  /**
   * While entered, servlet context lookups see the container's own resources (see
   * SDKServletIntegrationImpl.isResourceReplaced).
   */
  public void enterServletContextResourceMonitor() {
    NestingGuard.enter();
  }

  public void exitServletContextResourceMonitor() {
    NestingGuard.exit();
  }

  /**
   * No caller in the program.
   */
  public void attachUrl(PropertyResourceBundle bundle, URL url, ResourceBundleContentProvider callback) {
  }

  /**
   * The agent jar, which the agent appends to the bootstrap class path.
   */
  public String getBootstrapJarPath() {
    File jar = ClassPathUtil.getRebelJarPath();
    return jar == null ? null : jar.getAbsolutePath();
  }

  public void disableWaitForPluginInit(ClassLoader classLoader) {
    noWaitForPluginInit.add(classLoader);
  }

  public static boolean isWaitForPluginInitDisabled(ClassLoader classLoader) {
    return noWaitForPluginInit.contains(classLoader);
  }

  /**
   * Common super classes are looked up through the given loader.
   */
  public byte[] recomputeFrames(final ClassLoader classLoader, byte[] classfileBuffer) {
    ClassReader reader = new ClassReader(classfileBuffer);
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
      @Override
      protected ClassLoader getClassLoader() {
        return classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
      }
    };
    reader.accept(writer, ClassReader.SKIP_FRAMES);
    return writer.toByteArray();
  }

  /**
   * An exception of the agent's own classes.
   */
  public boolean isInternalException(Throwable e) {
    return e != null && e.getClass().getName().startsWith("com.talnolio.");
  }

  public File getJarFileForClass(Class<?> clazz) {
    return ClassPathUtil.getJarFileForClass(clazz);
  }

  public boolean isPluginPackage(String pkg) {
    return pkg != null && pkg.replace('/', '.').startsWith(PLUGIN_PACKAGE);
  }

  /**
   * A class of the agent itself, dotted or slashed name; plugin classes are not.
   */
  public boolean isRebelSystemClass(String slashClassName) {
    String name = slashClassName.replace('/', '.');
    return (name.startsWith("com.talnolio.") || name.startsWith("org.zeroturnaround.")) && !isPluginPackage(name);
  }

  public boolean isRebelSystemResource(String path) {
    String name = path.startsWith("/") ? path.substring(1) : path;
    return isRebelSystemClass(name);
  }

  /**
   * No caller in the program.
   */
  public void linkInstance(Object reloadableInstance, Object parentInstance) {
  }

  /**
   * The calling thread's stack without its top offset frames.
   */
  public StackTraceElement[] getCurrentStackTrace(int offset) {
    StackTraceElement[] trace = new Throwable().getStackTrace();
    return Arrays.copyOfRange(trace, Math.min(offset, trace.length), trace.length);
  }

  /**
   * This agent starts through its Java agent entry point (AgentPreMain), the legacy agent form.
   */
  public boolean isLegacyAgent() {
    return true;
  }

  /**
   * Opens the package of clazz to the module of caller, so that caller may reflect on it.
   */
  public void makeClassAccessible(Class<?> clazz, Class<?> caller) {
    Instrumentation inst = InstrumentationHolder.getInstrumentation();
    java.lang.Module module = clazz.getModule();
    String pkg = clazz.getPackageName();
    if (inst != null && inst.isModifiableModule(module) && !module.isOpen(pkg, caller.getModule())) {
      inst.redefineModule(module, Collections.emptySet(), Collections.emptyMap(),
          Collections.singletonMap(pkg, Collections.singleton(caller.getModule())), Collections.emptySet(), Collections.emptyMap());
    }
  }
}
