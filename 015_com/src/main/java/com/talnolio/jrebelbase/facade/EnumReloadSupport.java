/*
 * Keeps enum constants consistent across reloaded versions of an enum class and tracks switch
 * lookup tables that depend on an enum. clInitEnumTransfer pairs each constant of a new version
 * with the cached old constant of the same name, shares their state and registers both as markers.
 * It also adds names that are new and sets the ordinal of vanished constants to -1. Switch tables
 * are registered with SwitchMapRegistry, and the shared guard makes registerSwitchClass ignore
 * calls while that registry is resetting entries.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.CopiedList;
import com.talnolio.javarebel.MonitorCounter;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

public class EnumReloadSupport {

  /**
   * Entered by SwitchMapRegistry around its resets; while it is held, registerSwitchClass returns
   * without registering.
   */
  static final MonitorCounter guard = new MonitorCounter();

  /**
   * Runs only after a reload, for a class that has a module and whose origin class differs from
   * cls. Any failure is logged and swallowed, leaving whatever was transferred so far.
   */
  public static synchronized void clInitEnumTransfer(Class<? extends Enum<?>> cls) {
    if (ReloadState.beforeReload()) {
      return;
    }
    ReloadModule module = ModuleRegistry.getModuleForClass(cls);
    if (module == null) {
      // not tracked?
      return;
    }
    if (ReloadVersions.getOriginClass(cls) == cls) {
      // not changed so no need to change
      return;
    }
    try {
      // now, we need to find the old table, using strings
      Map<String, Enum<?>> table = EnumCache.getEnumMap(cls);
      Enum<?>[] values = getEnumValues(cls);
      boolean current = ReloadVersions.isCurrentClass(cls);
      // Starts with every old name; each name matched below is removed, so the names left
      // afterwards belong to constants the new version no longer has.
      CopiedList<String> notUsed = new CopiedList<String>(table.keySet());
      // loop over values, making sure the old version gets the correct values
      for (Enum<?> value : values) {
        VersionedObject marker = (VersionedObject) value;
        String name = value.name();
        if (notUsed.remove(name)) {
          Enum<?> oldEnum = table.get(name);
          VersionedObject oldMarker = (VersionedObject) oldEnum;
          // The new constant shares state with the origin of the old one. When cls is the current
          // version, the new constant also becomes the shared current object and field origin.
          SharedObjectState shared = SharedObjectState.share(oldMarker._jr$gOrg(), marker);
          try {
            marker._jr$init();
          } catch (Throwable t) {
            RebelLogger.getInstance("Enum").info("Failed jrInit on " + cls + "." + name, t);
          }
          if (current) {
            shared.setCurrent(marker);
            shared.setFieldOrigin(marker);
          }
          ModuleRegistry.getModuleForObject(oldMarker).addMarker(oldMarker);
          // save the new value
          module.addMarker(marker);
        } else {
          // this enum was not in values before
          // so map it to old table
          table.put(name, value);
          module.addMarker(marker);
        }
      }
      // see if we have deleted values
      if (current && !notUsed.isEmpty()) {
        for (String name : notUsed) {
          Enum<?> deleted = table.get(name);
          // A constant whose ordinal is already -1 is skipped; otherwise the object from
          // _jr$gFOr() gets ordinal -1.
          if (deleted.ordinal() != -1) {
            Enum<?> orig = (Enum<?>) ((VersionedObject) deleted)._jr$gFOr();
            setOrdinal(orig, -1);
          }
        }
      }


      restoreEnumBounds(cls, values);
    } catch (Throwable t) {
      RebelLogger.getInstance("Enum").info("Failed transferring enum state for " + cls, t);
    }
  }

  /**
   * If another version of the enum declares static final MIN_VALUE and MAX_VALUE fields of its own
   * type, they receive the first and last of values converted to that version. Nothing happens for
   * empty values or when no other version is found. A missing MIN_VALUE ends the method before
   * MAX_VALUE is tried.
   */
  private static void restoreEnumBounds(Class<? extends Enum<?>> cls, Enum<?>[] values) {
    if (values.length <= 0) {
      return;
    }
    // try to find the enum bounds field and reset it
    Class<?> enumCls = findOtherVersion(cls);
    if (enumCls == null || enumCls == cls) return;
    try {
      Field field = enumCls.getDeclaredField("MIN_VALUE");
      if (!field.isEnumConstant()) {
        if (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
          // this should be the enum bounds field
          if (field.getType() == enumCls) {
            UnsafeFieldSupport.writeField(field, null, CastConverter.convertArgument(values[0], enumCls));
          }
        }
      }
      field = enumCls.getDeclaredField("MAX_VALUE");
      if (!field.isEnumConstant()) {
        if (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
          // this should be the enum bounds field
          if (field.getType() == enumCls) {
            UnsafeFieldSupport.writeField(field, null, CastConverter.convertArgument(values[values.length - 1], enumCls));
          }
        }
      }
    } catch (NoSuchFieldException e) {
    }
  }

  /**
   * Invokes values() through methodInvokeDirect with forwarding suspended. Forwarding resumes in
   * finally even on failure, and a failure is logged and rethrown.
   */
  static Enum<?>[] getEnumValues(Class<?> cls) throws Exception {
    ReflectionForwarder.suspendForwarding();
    try {
      Method method = cls.getMethod("values");
      method.setAccessible(true);
      return (Enum<?>[]) ReflectionForwarder.methodInvokeDirect(method, null, null);
    } catch (Exception e) {
      RebelLogger.getInstance("Enum").info("Failed getting enum values for " + cls, e);
      throw e;
    } finally {
      ReflectionForwarder.resumeForwarding();
    }
  }

  /**
   * Writes Enum's private ordinal field directly; if the field cannot be found, the failure is
   * only logged.
   */
  private static void setOrdinal(Enum<?> orig, int i) {
    try {
      Field field = Enum.class.getDeclaredField("ordinal");
      field.setAccessible(true);
      UnsafeFieldSupport.writeField(field, orig, i);
    } catch (NoSuchFieldException e) {
      RebelLogger.getInstance("Enum").error("Failed clearing ordinal for deleted enum {}.{}",
          orig.getClass().getName(), orig.name());
    }
  }

  /**
   * Strips the version suffix from the name and renames it per changeset in cls's module
   * container. It returns the first class a changeset resolves, or null. cls must have a module,
   * and the result may be cls itself, which restoreEnumBounds then ignores.
   */
  private static Class<?> findOtherVersion(Class<?> cls) {
    ReloadModuleGroup container = ModuleRegistry.getModuleForClass(cls).getContainer();
    String tryName = ModuleRegistry.stripVersionSuffix(cls.getName());
    for (ReloadModule module : container.getChangesets()) {
      String next = module.renameName(tryName);
      Class<?> result = module.resolveTargetByName(next);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  /**
   * Registration is skipped before boot and while a reset holds guard.
   */
  public static void registerSwitchClass(Class<?> classWithSwitch, Class<? extends Enum<?>> cls, String fieldName) {
    if (!VmBooted.booted || guard.isHeld()) {
      return;
    }
    SwitchMapRegistry.getInstance().register(classWithSwitch, cls, fieldName);

  }

  /**
   * Writes the given lookup table into the static switch map field.
   */
  public static void updateSwitchMap(int[] update, Class<?> classWithSwitch, String field) {
    // A missing field is logged and the table is not written.
    try {
      Field switchTable = classWithSwitch.getDeclaredField(field);
      UnsafeFieldSupport.writeField(switchTable, null, update);
    } catch (NoSuchFieldException e) {
      RebelLogger.getInstance("Enum").info("Failed updating switch map field" + classWithSwitch + "." + field, e);
    }
  }
}
