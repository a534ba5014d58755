package com.talnolio.javarebel;

import static org.junit.Assert.assertSame;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

/**
 * A value stored for a class loader stays while the loader lives, through garbage collections:
 * the store is held from the loader itself, not only from the weak registry.
 */
public class ClassLoaderStoreTest {

  @Test
  public void valueSurvivesGarbageCollectionWhileTheLoaderLives() {
    ClassLoader loader = new URLClassLoader(new URL[0], null);
    Object value = new Object();
    ClassLoaderStore.putValue(loader, "key", value);
    System.gc();
    System.gc();
    assertSame(value, ClassLoaderStore.getValue(loader, "key"));
  }
}
