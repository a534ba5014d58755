/*
 * Meta for a method handle class tied to the class that declares its method. It is created without
 * a registry or family. On resolution it re-finds the matching method record in the declaring
 * class's current version and updates the handle to that record. link lets it share another meta's
 * current meta and store its resolved view there.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.DependencyInfo;
import com.talnolio.javarebel.MethodRecord;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.methodhandle.MethodHandleUpdater;
import com.talnolio.reload.ClassReloader;

public class MethodHandleMeta extends InheritedMeta {
  Class<?> declaredClass;

  MethodHandleMeta(Class<?> declaredClass, Class<?> type) {
    // The declaring class's module becomes this meta's changeset. The null registry and family
    // make the super constructor treat this meta as its own current meta and skip registration.
    super(type, ClassReloader.getModule(declaredClass), null, null);
    this.declaredClass = declaredClass;
  }

  public static void register(Class<?> declaredClass, Class<?> type) {
    new MethodHandleMeta(declaredClass, type);
  }

  public Class<?> getDeclaredClass() {
    return declaredClass;
  }

  /**
   * If the declaring class is replaced, the correct method handle for it should be obtained
   */
  @Override
  protected ResolvedClass resolve() {
    if (!VmAccess.isReloaded(type)) {
      return createResolved(reloadInfo, type);
    }
    MethodRecord mrec = DependencyInfo.forClass(declaredClass).getMethodRecords().findByType(type);
    Class<?> currentClass = ReloadVersions.getCurrentClass(declaredClass);
    mrec = DependencyInfo.forClass(currentClass).getMethodRecords().findMatching(mrec);
    MethodHandleUpdater.update(type, currentClass, mrec);
    // When the record, its target and its method are all found, the result is what getResolved
    // returns; otherwise it is a view of this same class.
    return (mrec != null && mrec.target != null && mrec.getMethod() != null) ? getResolved() : createResolved(reloadInfo, type);
  }

  public void link(InheritedMeta superMeta) {
    currentMeta = superMeta.currentMeta;
    superMeta.resolvedCache = getResolved(); // store cached resolved reference in super
  }
}
