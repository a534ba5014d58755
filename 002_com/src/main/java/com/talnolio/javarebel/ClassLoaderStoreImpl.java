/*
 * Keeps one store per class loader, holding key-value pairs, bound objects, a reloader and an
 * interceptor. forLoader first asks VmAccess for a store already attached to the loader; otherwise
 * createStore reuses or builds one under the weakStores lock and attaches it with registerStore.
 * getAllStores returns a snapshot of the stores whose weak references are still live.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.BaseClassLoaderStore;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.reload.ReloadModuleGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class ClassLoaderStoreImpl implements BaseClassLoaderStore {

  /**
   * Values are WeakReferences, so this map alone never keeps a store alive; it only indexes stores
   * held elsewhere.
   */
  private static final Map<ClassLoader, WeakReference<ClassLoaderStoreImpl>> weakStores = Collections.synchronizedMap(new WeakIdentityHashMap<ClassLoader, WeakReference<ClassLoaderStoreImpl>>());

  /**
  * Local store used instead of the VM class loader store when the thread is not hooked.
  */
  private static final boolean useLocalStore = !RebelAgent.isThreadHooked();
  /**
   * useLocalStore is fixed at class initialization, and localStores is null unless it is true, so
   * it may only be touched behind that check, as registerStore does.
   */
  private static final Map<ClassLoader, ClassLoaderStoreImpl> localStores = useLocalStore
      ? Collections.synchronizedMap(new WeakIdentityHashMap2<ClassLoader, ClassLoaderStoreImpl>())
      : null;

  public static ClassLoaderStoreImpl forLoader(ClassLoader classLoader) {
    if (classLoader == null) {
      throw new IllegalArgumentException("ClassLoader may not be null");
    }

    // Lock-free fast path for a loader that already has a store attached.
    ClassLoaderStoreImpl store = (ClassLoaderStoreImpl) VmAccess.getClassLoaderStore(classLoader);
    if (store != null) return store;

    return createStore(classLoader);
  }

  private static ClassLoaderStoreImpl createStore(ClassLoader classLoader) {
    // A synchronized map uses itself as its mutex, so locking it makes the get, create and put one
    // atomic step, and two threads racing on the same loader receive the same store.
    synchronized (weakStores) {
      WeakReference<ClassLoaderStoreImpl> weakRef = weakStores.get(classLoader);
      // A cleared reference counts as absent, so a store that was collected is replaced by a new
      // one.
      ClassLoaderStoreImpl store = weakRef == null ? null : weakRef.get();
      if (store == null) {
        store = new ClassLoaderStoreImpl();
        // The store is attached before it is indexed, and both happen under the lock, so no other
        // thread sees it indexed but unattached.
        registerStore(classLoader, store);
        weakStores.put(classLoader, new WeakReference<ClassLoaderStoreImpl>(store));
      }
      return store;
    }
  }

  private static void registerStore(ClassLoader classLoader, ClassLoaderStoreImpl store) {
    if (useLocalStore) {
      localStores.put(classLoader, store);
    } else {
      VmAccess.setClassLoaderStore(classLoader, store);
    }
  }

  private final Map<Object, Object> values = Collections.synchronizedMap(new HashMap<Object, Object>(1));
  /**
   * bind only appends, so bound objects stay strongly reachable for as long as this store lives.
   */
  private final List<Object> boundObjects = Collections.synchronizedList(new ArrayList<Object>(0));
  /**
   * Volatile so a value set by one thread is visible to readers on other threads without locking.
   */
  private volatile ClassLoaderRegistration interceptor;

  private volatile ReloadModuleGroup reloader;

  // Proxy calls
  @Override
  public void put(Object key, Object value) {
    values.put(key, value);
  }

  @Override
  public Object get(Object key) {
    return values.get(key);
  }

  @Override
  public Object remove(Object key) {
    return values.remove(key);
  }

  public void setReloader(ReloadModuleGroup reloader) {
    this.reloader = reloader;
  }

  public ReloadModuleGroup getReloader() {
    return reloader;
  }

  public void setInterceptor(ClassLoaderRegistration interceptor) {
    this.interceptor = interceptor;
  }

  public ClassLoaderRegistration getInterceptor() {
    return interceptor;
  }

  @Override
  public void bind(Object arg) {
    boundObjects.add(arg);
  }

  public static List<ClassLoaderStoreImpl> getAllStores() {
    // Make a copy of the currently reachable stores
    List<ClassLoaderStoreImpl> allStores = new ArrayList<ClassLoaderStoreImpl>();
    // Iterating a view of a synchronized map requires holding the map's lock; without it a
    // concurrent createStore could break the iteration.
    synchronized (weakStores) {
      for (WeakReference<ClassLoaderStoreImpl> el : weakStores.values()) {
        ClassLoaderStoreImpl store = el == null ? null : el.get();
        if (store != null) {
          allStores.add(store);
        }
      }
    }

    return allStores;
  }

}
