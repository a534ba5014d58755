/*
 * Keeps one key-value store per class loader, created lazily by forLoader and found again through
 * a synchronized weak identity map from loader to a weak reference. Because that map holds the
 * store only weakly, registerInstance also puts the store as a key into the loader's own
 * package2certs map or, when that field is unavailable, its packageSigners map, so the loader
 * keeps it reachable. The static put3, get and remove delegate to the loader's store; all returns
 * the stores still alive.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Key-value store kept per class loader. Each store is also put into the
 * loader's package certificate (or signer) map, which ties its lifetime
 * to the loader.
 */
public class ClassLoaderRegistry2 {

  private static final Map<ClassLoader, WeakReference<ClassLoaderRegistry2>> registries =
    Collections.synchronizedMap(new WeakIdentityHashMap());

  private final Map<Object, Object> values = Collections.synchronizedMap(new HashMap<Object, Object>());

  private static final Field package2CertsField = findPackage2CertsField();

  private static final Field packageSignersField = findPackageSignersField();

  public static ClassLoaderRegistry2 forLoader(ClassLoader cl) {
    // The whole lookup-or-create runs under the map's lock, so two threads asking for the same
    // loader get the same store; a cleared weak reference counts as missing and a new store
    // replaces it.
    synchronized (registries) {
      WeakReference<ClassLoaderRegistry2> ref = registries.get(cl);
      ClassLoaderRegistry2 registry = ref == null ? null : ref.get();
      if (registry == null) {
        registry = new ClassLoaderRegistry2();
        registerInstance(cl, registry);
        registries.put(cl, new WeakReference<ClassLoaderRegistry2>(registry));
      }
      return registry;
    }
  }

  private static void registerInstance(ClassLoader cl, ClassLoaderRegistry2 registry) {
    try {
      if (package2CertsField != null) {
        // Expects package2certs to hold a non-null Map; any failure here becomes a
        // RuntimeException.
        Map certs = (Map) package2CertsField.get(cl);
        certs.put(registry, Boolean.TRUE);
      } else if (packageSignersField != null) {
        // Locks the loader while the possibly null packageSigners map is created and installed, so
        // concurrent registrations do not each install their own table.
        synchronized (cl) {
          Map signers = (Map) packageSignersField.get(cl);
          if (signers == null) {
            signers = new Hashtable();
            packageSignersField.set(cl, signers);
          }
          signers.put(registry, Boolean.TRUE);
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void put3(ClassLoader cl, Object key, Object value) {
    forLoader(cl).put2(key, value);
  }

  public static Object get(ClassLoader cl, Object key) {
    return forLoader(cl).get(key);
  }

  public static Object remove(ClassLoader cl, Object key) {
    return forLoader(cl).remove(key);
  }

  public void put2(Object key, Object value) {
    values.put(key, value);
  }

  public Object get(Object key) {
    return values.get(key);
  }

  public Object remove(Object key) {
    return values.remove(key);
  }

  public static List<ClassLoaderRegistry2> all() {
    List<ClassLoaderRegistry2> registriesList = new ArrayList<ClassLoaderRegistry2>();
    synchronized (registries) {
      for (WeakReference<ClassLoaderRegistry2> wr : registries.values()) {
        ClassLoaderRegistry2 clr = wr == null ? null : wr.get();
        if (clr != null) registriesList.add(clr);
      }
    }
    return registriesList;
  }

  /**
   * Returns null when the field does not exist or cannot be made accessible, which
   * registerInstance treats as unavailable.
   */
  private static Field findPackage2CertsField() {
    try {
      Field f = ClassLoader.class.getDeclaredField("package2certs");
      f.setAccessible(true);
      return f;
    } catch (Exception e) {
      return null;
    }
  }

  private static Field findPackageSignersField() {
    try {
      Field f = ClassLoader.class.getDeclaredField("packageSigners");
      f.setAccessible(true);
      return f;
    } catch (Exception e) {
      return null;
    }
  }

}
