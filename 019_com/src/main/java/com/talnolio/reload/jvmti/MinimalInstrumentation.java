/*
 * Offers a reduced Instrumentation: loadClassAndCallPremain runs a static premain with this object
 * as its argument, so transformers registered there land in the shared array that transform chains
 * over. Listing loaded classes and setting a native method prefix go to native methods. Most other
 * operations throw UnsupportedOperationException.
 */
package com.talnolio.reload.jvmti;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;

/**
 * Minimal implementation of the {@link Instrumentation} interface.
 * If all transformers bail out the implementation of this class does nothing.
 *
 */
public class MinimalInstrumentation implements Instrumentation {

  /**
   * Replaced wholesale on each add, never changed in place; the order of registration is the order
   * in which transformers are applied.
   */
  private ClassFileTransformer[] transformers = new ClassFileTransformer[0];

  /**
   * Private, so other classes can't create an instance with new.
   */
  private MinimalInstrumentation() {
  }

  public void loadClassAndCallPremain(String args) throws Throwable {
    ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
    Class<?> premainClass = systemClassLoader.loadClass("com.talnolio.javarebel.awn");
    Method premainMethod = premainClass.getMethod("premain", String.class, Instrumentation.class);
    premainMethod.setAccessible(true);
    // A static call, so the receiver is null; an exception thrown by premain arrives wrapped in
    // InvocationTargetException.
    premainMethod.invoke(null, args, this);
    premainMethod.setAccessible(false);
  }

  public byte[] transform(ClassLoader loader, String classname, Class<?> beingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer, boolean objectRedefine) {
    // When objectRedefine is true, no transformer runs and null is returned.
    if (objectRedefine) {
      return null;
    } else {
      byte[] bufcur = classfileBuffer;
      for (ClassFileTransformer transformer : transformers) {
        try {
          // Each transformer gets the previous one's output; a null result keeps the current
          // bytes.
          byte[] bufnew = transformer.transform(loader, classname, beingRedefined, protectionDomain, bufcur);
          if (bufnew != null) {
            bufcur = bufnew;
          }
        } catch (Throwable e) { // a failing transformer is skipped
        }
      }
      // Null means no change, tested by reference: if A returns null and B returns a new array,
      // B's array is returned.
      return bufcur != classfileBuffer ? bufcur : null;
    }
  }

  public void addTransformer(ClassFileTransformer transformer) {
    // Defaults to non-retransformable, so it passes the check in the overload.
    addTransformer(transformer, false);
  }

  public synchronized void addTransformer(ClassFileTransformer transformer, boolean retransformable) {
    if (retransformable) {
      throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
    }
    // Copy-on-write growth by one slot; a transform loop already running keeps the array it
    // started with.
    ClassFileTransformer[] newTransformers = new ClassFileTransformer[transformers.length + 1];
    System.arraycopy(transformers, 0, newTransformers, 0, transformers.length);
    newTransformers[transformers.length] = transformer;
    transformers = newTransformers;
  }

  public boolean isRedefineClassesSupported() {
    return false;
  }

  public boolean isNativeMethodPrefixSupported() {
    // True because setNativeMethodPrefix passes the prefix on to native code.
    return true;
  }

  public boolean isRetransformClassesSupported() {
    return false;
  }

  public Class<?>[] getAllLoadedClasses() {
    return getAllLoadedClassesImpl();
  }

  private native Class[] getAllLoadedClassesImpl();

  public void setNativeMethodPrefix(ClassFileTransformer transformer, String prefix) {
    // The transformer argument is ignored, so one prefix applies no matter which transformer sets
    // it.
    setNativeMethodPrefixImpl(prefix);
  }

  private native void setNativeMethodPrefixImpl(String prefix);

  public boolean removeTransformer(ClassFileTransformer transformer) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  public void retransformClasses(Class<?>... classes) throws UnmodifiableClassException {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  public void redefineClasses(ClassDefinition... definitions) throws ClassNotFoundException, UnmodifiableClassException {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  public boolean isModifiableClass(Class<?> theClass) {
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
