/*
 * Builds two static registries of bytecode processors when the class is initialized. One is keyed
 * by Class objects for core JDK classes. The other is keyed by slash-separated internal class
 * names: it covers application-server class loaders and, when both VerifyChecker flags are set,
 * proxy-generation libraries. Class constants are resolved through classForName and cached in
 * static fields. Name-keyed entries are wrapped in DelegatingBytecodeProcessor, while class-keyed
 * entries are stored directly.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Map of built-in class integration processors by class name and class.
 */
public class BuiltInIntegrations {
  /**
   * Keys use the internal form with '/' separators, such as javassist/util/proxy/ProxyFactory, not
   * dotted names.
   */
  public static final Map processorsByClassName = new HashMap();
  public static final Map processorsByClass = new HashMap();
  /**
   * Cached Class references, null until the static block first resolves them.
   */
  static Class proxyClass;
  static Class classClass;
  static Class methodClass;
  static Class fieldClass;
  static Class objectStreamClassClass;
  static Class urlClassLoaderClass;

  static {
    // Resolves and caches proxyClass first, so the later put for Proxy reuses the cached
    // reference.
    Proxy.isProxyClass(proxyClass == null ? (proxyClass = classForName("java.lang.reflect.Proxy")) : proxyClass); // result is ignored

    // Core integration
    processorsByClass.put(classClass == null ? (classClass = classForName("java.lang.Class")) : classClass, new ClassIntegrationProcessor());
    processorsByClass.put(methodClass == null ? (methodClass = classForName("java.lang.reflect.Method")) : methodClass, new MethodIntegrationProcessor());
    processorsByClass.put(fieldClass == null ? (fieldClass = classForName("java.lang.reflect.Field")) : fieldClass, new FieldIntegrationProcessor());
    processorsByClass.put(objectStreamClassClass == null ? (objectStreamClassClass = classForName("java.io.ObjectStreamClass")) : objectStreamClassClass, new SerializationIntegrationProcessor());
    processorsByClass.put(urlClassLoaderClass == null ? (urlClassLoaderClass = classForName("java.net.URLClassLoader")) : urlClassLoaderClass, new URLClassLoaderProcessor());
    processorsByClass.put(proxyClass == null ? (proxyClass = classForName("java.lang.reflect.Proxy")) : proxyClass, new ProxyIntegrationProcessor());

    // App server support
    processorsByClassName.put("weblogic/utils/classloaders/ChangeAwareClassLoader", new DelegatingBytecodeProcessor(new WebLogicClassLoaderProcessor()));
    processorsByClassName.put("org/jboss/mx/loading/RepositoryClassLoader", new DelegatingBytecodeProcessor(new JBossClassLoaderProcessor()));
    processorsByClassName.put("oracle/classloader/PolicyClassLoader", new DelegatingBytecodeProcessor(new OracleClassLoaderProcessor()));

    // Optional component
    if (VerifyChecker.bypassAllowed && VerifyChecker.bytecodeProxyAllowed) {
      processorsByClassName.put("javassist/util/proxy/ProxyFactory", new DelegatingBytecodeProcessor(new JavassistProxyFactoryProcessor()));
      processorsByClassName.put("javassist/util/proxy/RuntimeSupport", new DelegatingBytecodeProcessor(new JavassistRuntimeSupportProcessor()));
      processorsByClassName.put("net/sf/cglib/proxy/Enhancer", new DelegatingBytecodeProcessor(new CglibEnhancerProcessor()));
    }
  }

  /**
   * Turns a missing class into NoClassDefFoundError, an Error, so it can escape the static
   * initializer without a checked exception and abort class initialization.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
