package com.talnolio.javarebel;

import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

import java.util.HashSet;
import java.util.Set;

/**
 * Class-name checks of the agent. Names may come dotted or with '/' separators.
 */
public final class NameUtil {

  /**
   * Internal names of classes whose referenced types could not be loaded (ClassLoadingHooks);
   * they are left untransformed from then on.
   */
  private static final Set<String> excludedNames = CollectionUtil.synchronizedSet(new HashSet<String>());

  private NameUtil() {}

  public static void addExcludedName(String name) {
    excludedNames.add(name.replace('.', '/'));
  }

  public static boolean isInitName(String name) {
    return "<init>".equals(name);
  }

  public static boolean isExcludedName(String name) {
    return excludedNames.contains(name.replace('.', '/'));
  }

  /**
   * True for names left out of versioning for every module group (see
   * ReloadModuleGroup.isExcluded with no group).
   */
  public static boolean isIgnoredName(String name) {
    return ReloadModuleGroup.isExcluded(null, name);
  }

  /**
   * True for names that take part in reload tracking, i.e. that no module group leaves out (see
   * isIgnoredName).
   */
  public static boolean isTrackedName(String name) {
    return !isIgnoredName(name);
  }

  /**
   * The class's original name in dotted form: the version marker is stripped and '/' becomes '.',
   * so every spelling of a class name gives the same key.
   */
  public static String normalize(String name) {
    return ReloadSupport.stripMarker(name).replace('/', '.');
  }

  /**
   * A versioned name carries the version marker, e.g. "Foo$$M$_jr_00001A2B000000FF_".
   */
  public static boolean isVersionedName(String name) {
    return name.contains(ReloadSupport.MARKER);
  }
}
