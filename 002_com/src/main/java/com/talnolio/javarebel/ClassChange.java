/*
 * Describes one loaded class version: its access flags, supertypes, member and lambda tables,
 * annotations and dependency sets, all supplied by subclasses. The static helpers resolve a
 * related class in three steps. They ask this class's module group for the group that holds the
 * name, remap the name through a ClassRemapper built from this class's name and group, and read
 * that group's class info. isIncludedMethod and isExcludedMethod build a Dependency key from a
 * runtime Class and test it against the subclass's sets.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

public abstract class ClassChange
{
  protected final MarkerContext owner;
  protected final String className;

  ClassChange(String className, MarkerContext owner)
  {
    // Names must be in slash form, such as "a/b/C"; "a.b.C" is rejected, which keeps them in the
    // same form as the Dependency keys built below.
    if (className.contains(".")) throw new IllegalArgumentException("dot class name not allowed");
    this.className = className;
    this.owner = owner;
  }

  public abstract int getAccess();

  public abstract String getSuperClassName();

  public abstract List<String> getInterfaceNames();

  public abstract int getVersion();

  public abstract String getSourceFile();

  public abstract String getSignature();

  public abstract Set<String> getPublicNames();

  public abstract Set<String> getDeclaredNames();

  public boolean isInterface()
  {
    return AccessFlags.hasFlag(getAccess(), Opcodes.ACC_INTERFACE);
  }

  public abstract MemberTable getFields();

  public abstract MethodResolver getMethods();

  public abstract AnnotationInfo2 getAnnotations();

  public abstract LambdaTable getLambdas();

  public abstract boolean hasSignature();

  public abstract List<String> getExceptions();

  public abstract Language getClassData();

  public final String getName()
  {
    return this.className;
  }

  public final String getPackagePath() {
    return ReloadSupport.stripMarker(this.className);
  }

  public final MarkerContext getOwner() {
    return this.owner;
  }

  /**
   * The static lookup helpers below call into this result directly, so they need a class whose
   * owner is set.
   */
  public ReloadModuleGroup getReloadCache() {
    return this.owner != null ? this.owner.getLoader() : null;
  }

  /**
   * Returns null for classes that ClassMeta does not mark reloadable, so callers such as
   * MemberTable.getMembers must handle null.
   */
  public static ClassChange getClassInfo(Class<?> clazz)
  {
    ClassMeta meta = ClassMeta.forClass(clazz);
    if (meta.isReloadable()) {
      return meta.toReloadable().getClassInfo();
    }

    return null;
  }

  /**
   * A null super name yields null through findClassInfo's first check.
   */
  public static ClassChange getSuperClassInfo(ClassChange classInfo)
  {
    return findClassInfo(classInfo, classInfo.getSuperClassName());
  }

  /**
   * A name whose module group is not found is skipped silently. A name whose remapped info is
   * missing is logged and skipped. The list can therefore be shorter than getInterfaceNames, but
   * it keeps declaration order.
   */
  public static List<ClassChange> getInterfaceInfos(ClassChange classInfo) {
    List<String> ifaceNames = classInfo.getInterfaceNames();
    List result = new ArrayList();
    ReloadModuleGroup cache = classInfo.getReloadCache();
    ClassRemapper map = new ClassRemapper(classInfo.getName(), cache);
    for (String ifaceName : ifaceNames) {
      ReloadModuleGroup ifaceCache = cache.findModuleGroup(ifaceName);
      if (ifaceCache == null) {
        continue;
      }
      String mapName = map.map(ifaceName);
      ClassChange ifaceInfo = ifaceCache.getClassInfo(mapName);

      if (ifaceInfo != null) result.add(ifaceInfo); else
        Logger2.getLogger("Core").warn(
          "Looking up interfaces info for {} in {} didn't found anything for {} in {}", 
          classInfo.getName(), MiscUtil.identityToString(cache.getClassLoader()), mapName, MiscUtil.identityToString(ifaceCache.getClassLoader()));
    }
    return result;
  }

  /**
   * Returns null when the name is null, when no module group holds it, or when that group has no
   * info under the remapped name.
   */
  public static ClassChange findClassInfo(ClassChange classInfo, String className)
  {
    if (className == null) {
      return null;
    }
    ReloadModuleGroup cache = classInfo.getReloadCache().findModuleGroup(className);
    if (cache == null) {
      return null;
    }
    ClassRemapper map = new ClassRemapper(classInfo.getName(), classInfo.getReloadCache());
    String mapName = map.map(className);
    return cache.getClassInfo(mapName);
  }

  public abstract Set<Dependency> getInstrumentedRefs();

  public abstract Set<Dependency> getExcludedRefs();

  public abstract Set<String> getLinkedNames();

  public boolean isIncludedMethod(Class<?> owner, String name, String desc, boolean itf)
  {
    // Converts the runtime dotted name, for example "java.util.List", into "java/util/List" so the
    // key is in the same form as the stored set entries.
    Dependency mi = new Dependency(owner.getName().replace('.', '/'), name, desc, itf);
    return getInstrumentedRefs().contains(mi);
  }

  public boolean isExcludedMethod(Class<?> owner, String name, String desc, boolean itf) {
    Dependency mi = new Dependency(owner.getName().replace('.', '/'), name, desc, itf);
    return getExcludedRefs().contains(mi);
  }

  @Override
  public String toString()
  {
    // Interfaces print without a super name; classes print as, for example, "class a/B extends
    // java/lang/Object".
    return isInterface() ? "interface " + this.className : "class " + this.className + " extends " + getSuperClassName();
  }
}
