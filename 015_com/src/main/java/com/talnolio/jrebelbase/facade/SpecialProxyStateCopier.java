/*
 * Copies static field values into a newly loaded class from the class resolved by the nearest
 * earlier module. Starting at the class's module, it steps back through previous modules until one
 * resolves the class, and it returns without copying if none does. It then sets each static field
 * of the new class to the value of the same-named field in the older class.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class SpecialProxyStateCopier {
  public static void copySpecialProxyState(Class<?> currentClass) {
    ReloadModule module = ModuleRegistry.getModuleForClass(currentClass);
    Class<?> lastVal = null;
    if (module != null) {
      // walk back through earlier modules until one resolves the class
      do {
        module = module.getPrevious();
        if (module == null) {
          break;
        }
        lastVal = module.resolveTarget(currentClass);
      } while (lastVal == null);
    }
    if (lastVal == null) {
      return;
    }

    Field[] nw = currentClass.getDeclaredFields();
    for (Field f : nw) {
      f.setAccessible(true);
      if (!Modifier.isStatic(f.getModifiers())) {
        continue;
      }
      try {
        Field origin = lastVal.getDeclaredField(f.getName());
        origin.setAccessible(true);
        f.set(null, origin.get(null));
      } catch (NoSuchFieldException e) {
        // A static field that exists in the new class but not in the old one counts as a forbidden
        // change. Any other reflective failure for a field is ignored, and copying continues.
        throw new IllegalStateException("Special proxy class was not supposed to have changed!");
      } catch (Exception e) {
      }

    }
  }
}
