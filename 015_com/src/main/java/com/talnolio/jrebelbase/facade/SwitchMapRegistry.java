/*
 * Singleton listener that maps an enum class to the switch lookup entries depending on it. The
 * static initializer registers the instance with ReloaderFactory as soon as this class is
 * initialized. For an event whose type is not 0, each entry of the affected class is reset while
 * the map's lock and EnumReloadSupport.guard are held. Entries whose holder class has been
 * collected are removed.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.CopiedList;

import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

class SwitchMapRegistry implements ClassEventListener {
  private static final SwitchMapRegistry INSTANCE = new SwitchMapRegistry();
  /**
   * Keys are held weakly by WeakHashMap; every read and write is done while synchronized on this
   * map.
   */
  private final WeakHashMap<Class<?>, List<SwitchMapEntry>> listenersByEnum = new WeakHashMap<Class<?>, List<SwitchMapEntry>>();

  static SwitchMapRegistry getInstance() {
    return INSTANCE;
  }

  static {
    ReloaderFactory.getInstance().addClassReloadListener(INSTANCE);
  }

  private SwitchMapRegistry() {
  }

  @Override
  public void onClassEvent(int eventType, Class<?> klass) {
    // Event type 0 is ignored; every other type triggers the resets.
    if (eventType == 0) return;
    synchronized(listenersByEnum) {
      EnumReloadSupport.guard.enter();
      try {
        List<SwitchMapEntry> list = listenersByEnum.get(klass);
        if (list != null) {
          for (Iterator<SwitchMapEntry> i = list.iterator(); i.hasNext();) {
            if (i.next().reset()) {
              i.remove();
            }
          }
        }
      } finally {
        EnumReloadSupport.guard.exit();
      }
    }
  }

  void register(Class<?> classWithSwitch, Class<? extends Enum<?>> klass, String fieldName) {
    synchronized(listenersByEnum) {
      List<SwitchMapEntry> list = listenersByEnum.get(klass);
      if (list == null) {
        list = new CopiedList<SwitchMapEntry>();
        listenersByEnum.put(klass, list);
      }
      list.add(new SwitchMapEntry(classWithSwitch, fieldName));
    }
  }

  @Override
  public int priority() {
    return 1000000;
  }
}
