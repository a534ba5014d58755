/*
 * Registers bytecode processors for bootstrap classes with the SDK Integration, keyed by class
 * name, and runs them on request. The static initializer registers fixed processors for class
 * loaders, proxies, serialization and reflection. It adds stack-trace patchers only when that
 * feature setting is on, then adds the processors gathered by RebelBootstrap2 and the active
 * profile. Calling the static transform first initializes the class, so registration always
 * happens before any bytes are processed.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.profile.ProfileFactory;

import java.io.ObjectStreamClass;
import java.net.URLClassLoader;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * This class is used to transform boot classes.
 */
public class BootClassTransformer {

  static {
    Integration i = IntegrationFactory.getInstance();
    i.addBootClassProcessor(URLClassLoader.class.getName(), new ClassLoaderPatcher2());
    i.addBootClassProcessor(ClassLoader.class.getName(), new ClassLoaderPatcher());

    i.addBootClassProcessor(ProxyClassProcessor.PROXY_CLASS_NAME, new ProxyClassProcessor());
    i.addBootClassProcessor(ProxyClassProcessor.PROXY_FACTORY_CLASS_NAME, new ProxyClassProcessor());

    i.addBootClassProcessor(ObjectStreamClass.class.getName(), new ObjectStreamClassProcessor2());

    // The setting is read once, at class initialization, so a later change has no effect on which
    // processors are registered.
    if (FeatureSettings.isTransformStackTrace()) {
      i.addBootClassProcessor(Throwable.class.getName(), new ThrowableStackTracePatcher());
      i.addBootClassProcessor(StackTraceElement.class.getName(), new StackTraceElementConstructorAdder());
      i.addBootClassProcessor(Thread.class.getName(), new ThreadStackTracePatcher());
      i.addBootClassProcessor("java.lang.management.ThreadInfo", new StackTraceFieldPatcher());
    }

    i.addBootClassProcessor("sun.reflect.ReflectionFactory", new ReflectionAccessorPatcher());

    Map<Class<?>, ClassBytecodeProcessor> map = new DefaultHashMap<Class<?>, ClassBytecodeProcessor>();
    RebelBootstrap2.installSystemProcessors(map);
    ProfileFactory.getProfile().addBoottimeInstrumenters(map);

    for (Map.Entry<Class<?>, ClassBytecodeProcessor> e : map.entrySet()) {
      i.addBootClassProcessor(e.getKey().getName(), e.getValue());
    }
  }

  public static byte[] transform(ClassLoader loader, String name, byte[] bs) {
    // Only classes with a null loader, the bootstrap loader, go through the processors; bytes from
    // any other loader are returned unchanged.
    if (loader != null) {
      return bs;
    }

    return SDKIntegrationImpl.runBootClassProcessors(name, bs);
  }
}
