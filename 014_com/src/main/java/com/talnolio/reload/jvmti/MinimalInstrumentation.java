/*
 * Implements the Instrumentation interface in Java: it keeps the class file transformers and hands
 * class enumeration, retransformation, redefinition and native-method prefixing to native methods.
 * loadClassAndCallPremain loads an agent class and passes this instance to its premain, where the
 * agent can register transformers. transform then chains those transformers over a class's bytes.
 * Several operations are unsupported and throw UnsupportedOperationException.
 */
package com.talnolio.reload.jvmti;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;

public class MinimalInstrumentation implements Instrumentation {
  /**
   * Transformers registered without retransform capability. Both arrays are replaced whole on each
   * add, never changed in place, so transform loops over a stable snapshot without locking.
   */
  private ClassFileTransformer[] transformers = new ClassFileTransformer[0];
  private ClassFileTransformer[] retransformTransformers = new ClassFileTransformer[0];

  private MinimalInstrumentation() {
  }

  /**
   * getDeclaredMethod finds only a premain(String, Instrumentation) declared on that class itself;
   * otherwise NoSuchMethodException is thrown. premain is invoked statically, and any exception it
   * throws comes out wrapped in InvocationTargetException.
   */
  public void loadClassAndCallPremain(String className, String args) throws Throwable {
    ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
    Class clazz = systemClassLoader.loadClass(className);
    Method premain = clazz.getDeclaredMethod("premain", String.class, Instrumentation.class);
    premain.setAccessible(true);
    premain.invoke(null, args, this);
    premain.setAccessible(false);
  }

  public byte[] transform(ClassLoader loader,
                          String className,
                          Class<?> classBeingRedefined,
                          ProtectionDomain protectionDomain,
                          byte[] classfileBuffer) {
    byte[] buf = classfileBuffer;

    // A null classBeingRedefined means the class is being defined for the first time, so only then
    // do the plain transformers run.
    if (classBeingRedefined == null) {
      buf = applyTransformation(
          transformers,
          loader,
          className,
          classBeingRedefined,
          protectionDomain,
          buf
      );
    }

    // Retransform-capable transformers run on every call, after the plain ones, and receive their
    // output.
    buf = applyTransformation(
        retransformTransformers,
        loader,
        className,
        classBeingRedefined,
        protectionDomain,
        buf
    );

    // The check compares references: if no transformer returned a new array, null is returned to
    // mean "unchanged".
    return buf == classfileBuffer ? null : buf;
  }

  private static byte[] applyTransformation(ClassFileTransformer[] transformers,
                                            ClassLoader loader,
                                            String className,
                                            Class<?> classBeingRedefined,
                                            ProtectionDomain protectionDomain,
                                            byte[] buf) {
    // Each transformer gets the previous one's output. A null result keeps the current bytes, and
    // a transformer that throws is skipped without stopping the chain.
    for (ClassFileTransformer t : transformers) {
      try {
        byte[] b1 = t.transform(loader, className, classBeingRedefined, protectionDomain, buf);
        if (b1 != null) {
          buf = b1;
        }
      } catch (Throwable ignored) {
      }
    }
    return buf;
  }

  public void addTransformer(ClassFileTransformer transformer) {
    addTransformer(transformer, false);
  }

  /**
   * Synchronizing adds stops two concurrent calls from copying the same old array, which would
   * lose one of the new transformers.
   */
  public synchronized void addTransformer(ClassFileTransformer transformer, boolean canRetransform) {
    if (canRetransform) {
      retransformTransformers = addTransformer(transformer, retransformTransformers);
    } else {
      transformers = addTransformer(transformer, transformers);
    }
  }

  /**
   * Copy-on-write append: for an array of length 2, a new array of length 3 is built with the new
   * transformer at index 2.
   */
  private static ClassFileTransformer[] addTransformer(ClassFileTransformer transformer,
                                                       ClassFileTransformer[] transformers) {
    ClassFileTransformer[] temp = transformers;
    transformers = new ClassFileTransformer[temp.length + 1];
    System.arraycopy(temp, 0, transformers, 0, temp.length);
    transformers[temp.length] = transformer;
    return transformers;
  }

  /**
   * These support flags are constant; the matching work is done by the native methods.
   */
  public boolean isRedefineClassesSupported() {
    return true;
  }

  public boolean isNativeMethodPrefixSupported() {
    return true;
  }

  public boolean isRetransformClassesSupported() {
    return true;
  }

  public Class<?>[] getAllLoadedClasses() {
    return getAllLoadedClassesImpl();
  }

  private native Class<?>[] getAllLoadedClassesImpl();

  /**
   * The transformer argument is not passed on; only the prefix reaches the native side.
   */
  public void setNativeMethodPrefix(ClassFileTransformer transformer, String prefix) {
    setNativeMethodPrefixImpl(prefix);
  }

  private native void setNativeMethodPrefixImpl(String prefix);

  /**
   * Since removal is unsupported, a registered transformer stays for the lifetime of this
   * instance.
   */
  public boolean removeTransformer(ClassFileTransformer transformer) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  public void retransformClasses(Class<?>... classes) throws UnmodifiableClassException {
    retransformClassesImpl(classes);
  }

  private native void retransformClassesImpl(Class<?>... classes)
      throws UnmodifiableClassException;

  public void redefineClasses(ClassDefinition... definitions)
      throws ClassNotFoundException, UnmodifiableClassException {
    redefineClassesImpl(definitions);
  }

  private native void redefineClassesImpl(ClassDefinition... definitions)
      throws ClassNotFoundException, UnmodifiableClassException;

  public boolean isModifiableClass(Class<?> aClass) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  public Class<?>[] getInitiatedClasses(ClassLoader loader) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  public long getObjectSize(Object objectToSize) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  public void appendToBootstrapClassLoaderSearch(JarFile jarfile) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  public void appendToSystemClassLoaderSearch(JarFile jarfile) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }
}
