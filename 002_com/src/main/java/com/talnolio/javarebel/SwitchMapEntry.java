/*
 * Refreshes one enum switch map when its enum changes. It holds its class weakly, so a collected
 * class reports true and the registry drops the entry.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.EnumFacade;
import com.talnolio.jrebelbase.facade.Forward;

import java.lang.ref.WeakReference;

/**
 * Keeps track of single switchmap, i.e. field in specific class
 */
class SwitchMapEntry {
  final WeakReference<Class<?>> classRef;
  final String fieldName;

  SwitchMapEntry(final Class<?> clazz, final String name) {
    classRef = new WeakReference<Class<?>>(clazz);
    fieldName = name;
  }

  boolean refreshSwitchMap() {
    Class cls = classRef.get();
    if (cls == null) {
      return true;
    }

    Logger2.getLogger("Enum").debug("Recreating enum-swich lookup array {}.{}", cls, fieldName);

    // With a field name, only that switch map array is updated; without one, the class's
    // _jr$$rebel_clinit is invoked statically to rebuild all of its maps.
    if(fieldName != null) {
      EnumFacade.updateSwitchMap(null, cls, fieldName);
    } else {
      // there is no field - rerun the class's switch map initialization
      try {
        Forward.methodInvokeDirect
                (SecureReflection.findAccessibleMethod(cls, "_jr$$rebel_clinit", new Class[0]),
                        null, null);
      } catch (Exception e) {
        // A failed reinitialization is only logged, and the entry is kept for later events.
        Logger2.getLogger("Enum").error("Error reinitializing SwitchMap class {}!", cls.getName(), e);
      }
    }

    return false;
  }
}
