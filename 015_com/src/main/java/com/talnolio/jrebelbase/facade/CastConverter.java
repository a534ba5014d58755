/*
 * Rewrites objects and classes from one reloaded class version to another, so that casts,
 * instanceof checks, reflective argument passing and parameter type lookups see the version the
 * target class expects. convertArgument is the central dispatcher. It sends object arrays to
 * convertArrayElements and Class values to convertClass, and it sends VersionedObject instances to
 * convertLambda or resolveUpdated according to their flags. convertClass maps a class to its
 * origin and then through the changeset registered for the target class, recursing into array
 * component types. Most entry points return their input unchanged while ReloadState.beforeReload()
 * is true, and failed casts end in ClassCastException after the optional diagnostics of
 * checkClassCastException.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.RebelFlags;
import com.talnolio.javarebel.ResourceInit;
import com.talnolio.jrebelbase.ClassMeta;
import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.reload.Marker;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadLog;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadTracker;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Set;

public class CastConverter {

  /**
   * Creates an instance of the target's implementation class and links it to value through
   * SharedObjectState.share. This is allowed only when the origin class of value is reloaded or
   * _jr$iLam() is true. Otherwise, or if allocation throws InstantiationException, it raises
   * ClassCastException naming the unversioned target.
   */
  private static VersionedObject copyToNewVersion(VersionedObject value, Class<?> converted) {
    Class<?> newClass = ReloadVersions.getOriginClass(value.getClass());
    if (!GetDefiningClass.isReloaded(newClass) && !value._jr$iLam()) {
      // unable to convert
      throw new ClassCastException(value.getClass().getName() + " cannot be cast to " + ModuleRegistry.getUnversionedName(converted));
    }
    try {
      // copy to a new version
      Object replacement = ResourceInit.getUnsafe().allocateInstance(ClassMeta.forClass(converted).getImplClass());
      SharedObjectState.share(value, (VersionedObject) replacement);
      return (VersionedObject) replacement;
    } catch (InstantiationException e) {}
    throw new ClassCastException(value.getClass().getName() + " cannot be cast to " + ModuleRegistry.getUnversionedName(converted));
  }

  /**
   * Null passes through, and so does everything before VmBooted.booted is set. Once a reload has
   * happened, a result that is not an instance of converted triggers the diagnostics and then a
   * ClassCastException. Before any reload, a mismatch is returned without error.
   */
  public static Object convertForCastInternal(Object arg, Class<?> converted) {
    if (arg == null || !VmBooted.booted) {
      return arg;
    }
    Object result = convertArgument(arg, converted);
    if (!ReloadState.beforeReload() && !converted.isInstance(result)) {
      checkClassCastException(converted, arg);
      throw new ClassCastException(arg.getClass().getName() + " cannot be cast to " + ModuleRegistry.getUnversionedName(converted));
    }
    return result;
  }

  public static Object convertForCast(Object arg, Class<?> converted) {
    return convertForCastInternal(arg, converted);
  }

  public static Object convertForInstanceOf(Object arg, Class<?> converted) {
    return convertForInstanceOfInternal(arg, converted);
  }

  /**
   * Never throws for a mismatch; the caller tests the returned object. When converted is not
   * reloaded, arg is only moved to its current version. Otherwise convertArgument tries to produce
   * an instance of the reloaded target.
   */
  public static Object convertForInstanceOfInternal(Object arg, Class<?> converted) {
    if (!VmBooted.booted || converted == null) {
      return arg;
    }
    if (!GetDefiningClass.isReloaded(converted)) {
      return ReloadVersions.getCurrentInstance(arg);
    }

    return convertArgument(arg, converted);
  }

  /**
   * Strips every array dimension from both sides to compare leaf types; for example, with a
   * Foo[][] value and a Bar[] target the leaves are Foo and Bar. If convertClass maps the leaf to
   * itself, the array is returned as is. A copy into the target module is made only when the
   * array's module and the target's module differ but share a container.
   */
  private static Object convertArrayElements(Object value, Class<?> converted) {
    // check array element type
    if (converted.isInstance(value)) {
      return value;
    }

    Class<?> leafClass = value.getClass().getComponentType();
    while (leafClass.isArray()) {
      leafClass = leafClass.getComponentType();
    }

    Class<?> convertedLeaf = converted;
    while (convertedLeaf.isArray()) {
      convertedLeaf = convertedLeaf.getComponentType();
    }

    Class<?> convertedClass = convertClass(leafClass, convertedLeaf);
    if (leafClass == convertedClass) {
      return value;
    }
    ReloadModule module = ModuleRegistry.getModuleForClass(value.getClass());
    ReloadModule convertedModule = ModuleRegistry.getModuleForClass(convertedClass);
    if (module != null && convertedModule != null &&
        module != convertedModule && module.sharesContainer(convertedModule)) {
      // we might need to change the array element type
      String name = leafClass.getName();
      // Leaves that are bootstrap-loaded, primitive, or neither a Marker subtype nor an interface
      // keep their element type, so the array is returned uncopied.
      if (leafClass.getClassLoader() == null ||
          leafClass.isPrimitive() ||
          !(Marker.class.isAssignableFrom(leafClass) || leafClass.isInterface())) {
        return value;
      }
      if (leafClass.getClassLoader() == null && (name.startsWith("com.sun.") || name.startsWith("sun."))) {
        return value;
      }
      value = ArrayFacade.arrayZeroCopy((Object[]) value, convertedModule);
    }
    return value;
  }

  /**
   * Builds a fresh array and leaves the input unmodified. Null or empty args, null classes, or
   * differing lengths return args itself.
   */
  static Object[] convertArguments(Object[] args, Class<?>[] classes) {
    if (args == null || args.length == 0 || classes == null || classes.length != args.length) {
      return args;
    }
    Object[] result = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Class<?> converted = classes[i];
      result[i] = convertArgument(args[i], converted);
    }
    return result;
  }

  /**
   * Each declared class original[i] is first mapped relative to to, and the argument is then
   * converted to that class. original is indexed by argument position, so it needs at least
   * args.length entries.
   */
  static Object[] convertArgumentsTo(Object[] args, Class<?>[] original, Class<?> to) {
    if (args == null || args.length == 0 || to == null) {
      return args;
    }
    Object[] result = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      result[i] = convertArgument(args[i], convertClass(original[i], to));
    }
    return result;
  }


  /**
   * The early exits come first, so an object already compatible with converted is never rewritten.
   * A VersionedObject with _jr$iLam() true goes to convertLambda. Otherwise one with _jr$iUpd()
   * true is resolved starting from _jr$gOrg(). Anything else, including primitive arrays, is
   * returned unchanged.
   */
  public static Object convertArgument(Object arg, Class<?> converted) {
    if (ReloadState.beforeReload() || arg == null) {
      return arg;
    }
    // check class for null
    if (converted == null) {
      return arg;
    }
    if (converted.isInstance(arg)) {
      return arg;
    }
    if (arg instanceof Object[]) {
      return convertArrayElements(arg, converted);
    } else if (arg instanceof Class<?>) {
      return convertClass((Class<?>) arg, converted);
    } else if (arg instanceof VersionedObject) {
      VersionedObject obj = (VersionedObject) arg;
      if (obj._jr$iLam()) {
        return convertLambda(obj, converted);
      } else if (obj._jr$iUpd()) {
        return resolveUpdated(obj._jr$gOrg(), converted);
      }
    }
    return arg;
  }

  /**
   * Tries ever broader routes to an instance of converted: the object from _jr$gICu(), then the
   * marker in the converted version's module, then the current version of that marker. After that
   * it tries the module of the newest matching class and finally a fresh copy. Values whose origin
   * class is not reloaded come back unchanged, and the final result may still not be an instance
   * of converted.
   */
  private static Object resolveUpdated(VersionedObject value, Class<?> converted) {
    Class<?> fromClass = value.getClass();
    Class<?> newClass = ReloadVersions.getOriginClass(fromClass);
    if (!GetDefiningClass.isReloaded(newClass)) {
      // cannot be converted from non-reloaded class
      return value;
    }

    // first try to find the newer version
    Object newer = value._jr$gICu();
    if (converted.isInstance(newer)) {
      return newer;
    }

    // then try to forward to the next version
    ReloadModule module = ModuleRegistry.getModuleForClass(convertClass(fromClass, converted));
    // Without a module, value itself stays the candidate for the checks below.
    Object result = module != null ? module.findMarker(value, true, false) : value;
    if (!converted.isInstance(result)) {
      // see if we can find a current class
      Object marker = ReloadVersions.getCurrentInstance(result);
      if (converted.isInstance(marker)) {
        return marker;
      }
      // see if we can make a new instance of this class for converted
      fromClass = convertToNewestMachingClass(fromClass, converted);
      module = ModuleRegistry.getModuleForClass(fromClass);
      if (module != null) {
        result = module.findMarker(value, true, false);
      } else {
        // A copy is made only when no module is found and the current version of converted accepts
        // the marker found above.
        if (ReloadVersions.getCurrentClass(converted).isInstance(marker)) {
          result = copyToNewVersion(value, converted);
        }
      }
    }
    return result;
  }

  /**
   * Maps value's class through its module group, converts that class toward converted, and asks
   * the module for a marker. If none is found but ClassForwarder.isInstance accepts value, a
   * state-sharing copy is made. Otherwise the result is null, unlike the other conversion paths,
   * which fall back to the input.
   */
  static Object convertLambda(VersionedObject value, Class<?> converted) {
    Class<?> fromClass = ModuleRegistry.getGroupForObject(value).getClassMapping(value.getClass());
    ReloadModule module = ModuleRegistry.getModuleForClass(convertClass(fromClass, converted));
    Object result = module != null ? module.findMarker(value, true, false) : null;
    if (result == null && ClassForwarder.isInstance(converted, value)) {
      result = copyToNewVersion(value, converted);
    }
    return result;
  }

  /**
   * Expects convert to have a module and value to be a VersionedObject; neither is checked here.
   */
  public static Object convertToNextClass(Object value, Class<?> convert) {
    return ModuleRegistry.getModuleForClass(convert).findMarker((VersionedObject) value, true, false);
  }

  public static Class<?> convertParamType(Class<?> cl, Class<?> converted) {
    return convertClass(cl, converted);
  }

  /**
   * Returns a new array with each type mapped into the changeset of converted; null inputs and the
   * pre-reload state return classes itself.
   */
  public static Class<?>[] convertParamTypes(Class<?>[] classes, Class<?> converted) {
    if (classes == null || converted == null || ReloadState.beforeReload()) {
      return classes;
    }
    Class<?>[] result = new Class<?>[classes.length];
    for (int i = 0; i < classes.length; i++) {
      result[i] = convertClass(classes[i], converted);
    }
    return result;
  }

  /**
   * Classes that IdentityComparator treats as the same give converted itself. Arrays are rebuilt
   * from the converted component; for example, Foo[] becomes Array.newInstance(convertClass(Foo,
   * converted), 0).getClass(). Other classes are reduced to their origin and resolved in the
   * changeset owning converted, and without such a changeset the origin is returned.
   */
  public static Class<?> convertClass(Class<?> cl, Class<?> converted) {
    if (cl == null || converted == null || ReloadState.beforeReload()) {
      return cl;
    }
    if (IdentityComparator.compareClass(cl, converted)) {
      return converted;
    }
    if (cl.isArray()) {
      Class<?> component = cl.getComponentType();
      return Array.newInstance(convertClass(component, converted), 0).getClass();
    }
    cl = ReloadVersions.getOriginClass(cl);
    ReloadTracker changeset = ModuleRegistry.getChangeset(converted);
    if (changeset == null) {
      return cl;
    }
    cl = changeset.resolveCurrent(cl);
    return cl;
  }

  /**
   * Starts at the module of the current version of convertedClass and walks through previous
   * modules. It returns the first resolved target assignable to fromClass, or null when no module
   * exists or none matches.
   */
  public static Class<?> convertToNewestMachingClass(Class<?> convertedClass, Class<?> fromClass) {
    ReloadModule module = ModuleRegistry.getModuleForClass(ReloadVersions.getCurrentClass(convertedClass));
    if (module == null) {
      return null;
    }
    while (module != null) {
      Class<?> toTest = module.resolveTarget(convertedClass);
      if (toTest != null && fromClass.isAssignableFrom(toTest)) {
        return toTest;
      }
      module = module.getPrevious();
    }
    return null;
  }

  /**
   * Collects cl and each of its superclasses, stopping before Object.
   */
  static Set<Class<?>> collectHierarchy(Class<?> cl) {
    Set<Class<?>> result = new HashSet<Class<?>>();
    while (cl != Object.class) {
      result.add(cl);
      cl = cl.getSuperclass();
    }
    return result;
  }

  /**
   * Purely diagnostic: it never throws, since every Throwable is swallowed, and it runs only after
   * a reload with the class-cast check flag on. On a failed cast it logs when the two names match
   * exactly, or after stripping version suffixes. For VersionedObject instances with _jr$iUpd()
   * false, it then walks back from the module named after cl, or from the latest changeset of cl's
   * loader group.
   */
  public static void checkClassCastException(Class<?> cl, Object obj) {
    if (ReloadState.beforeReload()) {
      return;
    }
    if (!RebelFlags.isCheckClassCast()) {
      return;
    }
    try {
      cl.cast(obj);
    } catch (ClassCastException e) {
      try {
        if (cl == null || obj == null) return;
        if (obj.getClass().getName().equals(cl.getName())) {
          ReloadModuleGroup objGroup = ModuleRegistry.getModuleGroup(obj.getClass().getClassLoader());
          ReloadModuleGroup classGroup = ModuleRegistry.getModuleGroup(cl.getClassLoader());
          ReloadLog.logger.info("suspicious failing class cast for {} in module group {} could not be cast to {} in module group {}",
              obj.getClass().getName(), objGroup, cl, classGroup);
        } else if (ModuleRegistry.stripVersionSuffix(obj.getClass().getName()).equals(ModuleRegistry.stripVersionSuffix(cl.getName()))) {
          ReloadModuleGroup objGroup = ModuleRegistry.getModuleGroup(obj.getClass().getClassLoader());
          ReloadModuleGroup classGroup = ModuleRegistry.getModuleGroup(cl.getClassLoader());
          ReloadLog.logger.info("suspicious failing class cast for versioned class {} in module group {} could not be cast to {} in module group {}",
              obj.getClass().getName(), objGroup, cl, classGroup);
        }
        if (!(obj instanceof VersionedObject)) {
          return;
        }
        if (((VersionedObject) obj)._jr$iUpd()) {
          return;
        }
        // see if there's an older version of the class
        ReloadModule module = ModuleRegistry.findModuleByName(cl.getName());
        if (module == null) {
          ReloadModuleGroup group = ModuleRegistry.getModuleGroup(cl.getClassLoader());
          if (group == null) return;
          module = group.getLatestChangeset();
        }
        if (module == null) {
          return;
        }
        // Each earlier version's target class is tested; the first one that is a supertype of the
        // object's class gets logged and ends the walk.
        do {
          ReloadModule current = ModuleRegistry.getModuleForClass(cl);
          if (current != null) {
            Class<?> converted = module.resolveTarget(cl);
            if (converted.isAssignableFrom(obj.getClass())) {
              ReloadModuleGroup objGroup = ModuleRegistry.getModuleGroup(obj.getClass().getClassLoader());
              ReloadLog.logger.info("class {} in module group {} should have been made reloadable, since it is a subclass of reloadable class {} in module group {}",
                  obj.getClass().getName(), objGroup, converted, module.getContainer());
              return;
            }
          }
          module = module.getPrevious();
        } while (module != null);
      } catch (Throwable t) {}
    }
  }
}
