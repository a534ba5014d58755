package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Keeps track of available Enum switch maps and refreshes them when the Enum
 * they belong to gets a class event.
 */
public class EnumSwitchMapRegistry implements ClassEventListener {

  /**
   * Active while registered switch maps are being refreshed
   */
  private static final ActivityCounter reloadLock = new ActivityCounter();

  /**
   * The static block registers this instance with the reloader when the class initializes, before
   * any getInstance call returns.
   */
  private static final EnumSwitchMapRegistry instance = new EnumSwitchMapRegistry();

  /**
   * Weak keys let collected enum classes drop out. All access is synchronized on this map.
   */
  private final WeakHashMap<Class<?>, List<SwitchMapEntry>> listenersByClass = new WeakHashMap<Class<?>, List<SwitchMapEntry>>();

  static {
    ReloaderFactory.getInstance().addClassReloadListener(instance);
  }

  public static EnumSwitchMapRegistry getInstance() {
    return instance;
  }

  private EnumSwitchMapRegistry() {
  }

  @Override
  public void onClassEvent(int eventType, Class<?> klass) {
    // Event type 0 is ignored.
    if (eventType != EVENT_LOADED) {
      synchronized (listenersByClass) {
        // isLocked reports true for the whole refresh, and exit runs even if a refresh throws.
        reloadLock.enter();
        try {

          List<SwitchMapEntry> registeredClassesAndFields = listenersByClass.get(klass);
          if (registeredClassesAndFields != null) {
            // use explicit iterator to allow removing from collection on the fly
            for (Iterator<SwitchMapEntry> iterator = registeredClassesAndFields.iterator(); iterator.hasNext(); ) {
              SwitchMapEntry next = iterator.next();
              // An entry whose class was collected reports true and is removed.
              if (next.refreshSwitchMap()) {
                iterator.remove();
              }
            }

          }

        } finally {
          reloadLock.exit();
        }
      }
    }
  }


  /**
   * Keeps track of enum switch map based on Enum type (there may be several
   * switch maps for a single Enum).
   * <p/>
   * If fieldName != null .. use updateSwitchMap version
   * if fieldName == null .. rerun _jr$$rebel_clinit of the target class
   */
  public void
          registerSwitchMap(final Class<?> target, final Class<? extends Enum<?>> enumClass,
                            final String fieldName) {
    synchronized (listenersByClass) {
      List<SwitchMapEntry> list = listenersByClass.get
              (enumClass);
      if (list == null) {
        // The list is created on first registration. Duplicates are not checked, so an entry
        // registered twice is refreshed twice.
        listenersByClass.put(enumClass, list = new ArrayList<SwitchMapEntry>());
      }
      list.add(new SwitchMapEntry(target, fieldName));
    }
  }

  @Override
  public int priority() {
    return PRIORITY_CORE;
  }

  public static boolean isLocked() {
    return reloadLock.isActive();
  }
}
