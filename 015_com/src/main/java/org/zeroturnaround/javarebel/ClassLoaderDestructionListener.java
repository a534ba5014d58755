package org.zeroturnaround.javarebel;

/**
 * Notified when a class loader registered with
 * {@link Integration#addClassLoaderDestructionListener(ClassLoader, ClassLoaderDestructionListener)}
 * is destroyed.
 */
public interface ClassLoaderDestructionListener {

  void onDestroy(ClassLoader loader);
}
