/*
 * Replaces MethodHandles.Lookup find and unreflect calls with static methods that take the lookup
 * as their first argument. Every public method except findGetter and findSetter tests
 * ReloadState.beforeReload(). While it holds, the call goes straight to the lookup. Afterwards the
 * lookup goes through MethodHandleBuilder.resolveLookup, the class or member is swapped for its
 * current version, and types are converted before delegating. Instance field getters and setters
 * decide instead by whether refc belongs to a reload module. Static field handles may also be
 * moved to the class version whose method table holds a bridge for the field.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassDescriptor;
import com.talnolio.javarebel.MethodInfo2;
import com.talnolio.javarebel.MethodTable;
import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.jrebelbase.methodhandle.LookupFactory;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sun.reflect.ForwardMAImpl;

public class MethodHandleFacade extends ForwardMAImpl {
  /**
   * Before any reload the handle is returned untouched; afterwards MethodHandleBuilder.adaptHandle
   * adapts it to type.
   */
  public static MethodHandle preInvoke(MethodHandle target, MethodType type) {
    if (ReloadState.beforeReload())
      return target; 
    return MethodHandleBuilder.adaptHandle(target, type, true);
  }
  
  /**
   * The four method lookups differ only in the LookupKind and special caller they pass to
   * findWithLookupKind.
   */
  public static MethodHandle findStatic(MethodHandles.Lookup lookup, Class<?> refc, String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
    return findWithLookupKind(LookupKind.STATIC, lookup, refc, name, type, null);
  }
  
  public static MethodHandle findVirtual(MethodHandles.Lookup lookup, Class<?> refc, String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
    return findWithLookupKind(LookupKind.VIRTUAL, lookup, refc, name, type, null);
  }
  
  /**
   * The name "<init>" only fills the parameter; the CONSTRUCTOR branch calls findConstructor,
   * which takes no name.
   */
  public static MethodHandle findConstructor(MethodHandles.Lookup lookup, Class<?> refc, MethodType type) throws NoSuchMethodException, IllegalAccessException {
    return findWithLookupKind(LookupKind.CONSTRUCTOR, lookup, refc, "<init>", type, null);
  }
  
  public static MethodHandle findSpecial(MethodHandles.Lookup lookup, Class<?> refc, String name, MethodType type, Class<?> specialCaller) throws NoSuchMethodException, IllegalAccessException {
    return findWithLookupKind(LookupKind.SPECIAL, lookup, refc, name, type, specialCaller);
  }
  
  public static MethodHandle findGetter(MethodHandles.Lookup lookup, Class<?> refc, String name, Class<?> type) throws NoSuchFieldException, IllegalAccessException {
    // A class outside every reload module gets the plain lookup result, wrapped by
    // MethodHandleBuilder.filterReceiver with refc; otherwise the lookup and the class are both
    // replaced by their current versions first.
    if (ModuleRegistry.getModuleForClass(refc) == null)
      return MethodHandleBuilder.filterReceiver(lookup.findGetter(refc, name, type), refc); 
    lookup = MethodHandleBuilder.resolveLookup(lookup);
    refc = ReloadVersions.getCurrentClass(refc);
    return MethodHandleBuilder.findGetter(lookup, refc, name, type);
  }
  
  public static MethodHandle findSetter(MethodHandles.Lookup lookup, Class<?> refc, String name, Class<?> type) throws NoSuchFieldException, IllegalAccessException {
    if (ModuleRegistry.getModuleForClass(refc) == null)
      return MethodHandleBuilder.filterReceiver(lookup.findSetter(refc, name, type), refc); 
    lookup = MethodHandleBuilder.resolveLookup(lookup);
    refc = ReloadVersions.getCurrentClass(refc);
    return MethodHandleBuilder.findSetter(lookup, refc, name, type);
  }
  
  /**
   * Unlike the instance field case, this branches on reload state: before any reload the plain
   * lookup is used.
   */
  public static MethodHandle findStaticGetter(MethodHandles.Lookup lookup, Class<?> refc, String name, Class<?> type) throws NoSuchFieldException, IllegalAccessException {
    if (ReloadState.beforeReload())
      return lookup.findStaticGetter(refc, name, type); 
    return findStaticFieldHandle(false, lookup, refc, name, type);
  }
  
  public static MethodHandle findStaticSetter(MethodHandles.Lookup lookup, Class<?> refc, String name, Class<?> type) throws NoSuchFieldException, IllegalAccessException {
    if (ReloadState.beforeReload())
      return lookup.findStaticSetter(refc, name, type); 
    return findStaticFieldHandle(true, lookup, refc, name, type);
  }
  
  /**
   * After a reload both the lookup and the Method are replaced before unreflecting, so the handle
   * points at the current version; the other unreflect methods follow the same pattern.
   */
  public static MethodHandle unreflect(MethodHandles.Lookup lookup, Method target) throws IllegalAccessException {
    if (!ReloadState.beforeReload()) {
      lookup = MethodHandleBuilder.resolveLookup(lookup);
      target = ReloadAwareReflection.getCurrentMethod(target);
    } 
    return lookup.unreflect(target);
  }
  
  public static MethodHandle unreflectSpecial(MethodHandles.Lookup lookup, Method target, Class<?> special) throws IllegalAccessException {
    if (!ReloadState.beforeReload()) {
      lookup = MethodHandleBuilder.resolveLookup(lookup);
      target = ReloadAwareReflection.getCurrentMethod(target);
      // The special caller is converted against the resolved lookup's class so it matches
      // the lookup.
      special = CastConverter.convertClass(special, lookup.lookupClass());
    } 
    return lookup.unreflectSpecial(target, special);
  }
  
  public static MethodHandle unreflectConstructor(MethodHandles.Lookup lookup, Constructor<?> target) throws IllegalAccessException {
    if (!ReloadState.beforeReload()) {
      lookup = MethodHandleBuilder.resolveLookup(lookup);
      target = ReloadAwareReflection.getCurrentConstructor(target);
    } 
    return lookup.unreflectConstructor(target);
  }
  
  public static MethodHandle unreflectGetter(MethodHandles.Lookup lookup, Field target) throws IllegalAccessException {
    if (!ReloadState.beforeReload()) {
      lookup = MethodHandleBuilder.resolveLookup(lookup);
      target = ReloadAwareReflection.getCurrentField(target);
    } 
    return lookup.unreflectGetter(target);
  }
  
  public static MethodHandle unreflectSetter(MethodHandles.Lookup lookup, Field target) throws IllegalAccessException {
    if (!ReloadState.beforeReload()) {
      lookup = MethodHandleBuilder.resolveLookup(lookup);
      target = ReloadAwareReflection.getCurrentField(target);
    } 
    return lookup.unreflectSetter(target);
  }
  
  /**
   * Once reloading has begun, resolves the current lookup, class, method type and special caller,
   * then dispatches on kind.
   */
  private static MethodHandle findWithLookupKind(LookupKind kind, MethodHandles.Lookup lookup, Class<?> refc, String name, MethodType type, Class<?> specialCaller) throws NoSuchMethodException, IllegalAccessException {
    if (!ReloadState.beforeReload()) {
      lookup = MethodHandleBuilder.resolveLookup(lookup);
      refc = ReloadVersions.getCurrentClass(refc);
      // The type is converted against refc only after refc has become the current class, so these
      // two steps must stay in this order.
      type = MethodHandleBuilder.convertMethodType(type, refc);
      specialCaller = CastConverter.convertClass(specialCaller, lookup.lookupClass());
    } 
    switch (kind) {
      case VIRTUAL:
        return lookup.findVirtual(refc, name, type);
      case CONSTRUCTOR:
        return lookup.findConstructor(refc, type);
      case SPECIAL:
        return lookup.findSpecial(refc, name, type, specialCaller);
    } 
    // STATIC has no case, so it and any kind not matched above fall through to findStatic.
    return lookup.findStatic(refc, name, type);
  }
  
  /**
   * The handle is first found on the current class, with the field type converted to match that
   * class. It is returned as is when no ClassDescriptor exists or the class was never reloaded,
   * that is, when the current class equals the origin.
   */
  private static MethodHandle findStaticFieldHandle(boolean setter, MethodHandles.Lookup lookup, Class<?> type, String fieldName, Class<?> fieldType) throws NoSuchFieldException, IllegalAccessException {
    lookup = MethodHandleBuilder.resolveLookup(lookup);
    Class<?> currentType = ReloadVersions.getCurrentClass(type);
    Class<?> originType = ReloadVersions.getOriginClass(type);
    Class<?> currentFieldType = CastConverter.convertClass(fieldType, currentType);
    Class<?> originFieldType = ReloadVersions.getOriginClass(fieldType);
    MethodHandle handle = setter ? lookup.findStaticSetter(currentType, fieldName, currentFieldType) : lookup.findStaticGetter(currentType, fieldName, currentFieldType);
    ClassDescriptor cd = ClassDescriptor.forClass(currentType);
    if (cd == null || currentType == originType)
      return handle; 
    // The bridge is looked up by field name and by the descriptor of the origin field type, not
    // the converted one.
    String descriptor = TypeDescriptor.getDescriptor(originFieldType);
    MethodInfo2 bridge = cd.getMethods().findBridge(fieldName, descriptor);
    // Only a non-overridable bridge starts the search below; an overridable one keeps the handle
    // from the current class.
    if (bridge != null && !bridge.isOverridable()) {
      // Walk the changesets to find the class version that actually declares the field
      ReloadModule module = ModuleRegistry.getModuleForClass(currentType).getContainer().getOriginalChangeset();
      // Changesets are scanned from the original onward, and the first whose class spec has the
      // bridge wins; if none has it, currentType stays the current version.
      for (; module != null; module = module.getNext()) {
        String className = module.toRenamedName(currentType);
        MethodTable ci = module.getContainer().getClassSpec(className);
        if (ci != null && ci.findBridge(fieldName, descriptor) != null) {
          currentType = module.loadClassByName(className);
          break;
        } 
      } 
      // The field type is converted again for the chosen class, and a lookup made for that class
      // by LookupFactory replaces the resolved one.
      Class<?> convertedFieldType = CastConverter.convertClass(fieldType, currentType);
      lookup = LookupFactory.newLookup(currentType);
      return setter ? lookup.findStaticSetter(currentType, fieldName, convertedFieldType) : lookup.findStaticGetter(currentType, fieldName, convertedFieldType);
    } 
    return handle;
  }
}
