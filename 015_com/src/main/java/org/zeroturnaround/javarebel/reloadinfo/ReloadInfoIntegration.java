package org.zeroturnaround.javarebel.reloadinfo;

import java.util.Map;

/**
 * Reload IDs count the reloads done so far, so a larger ID means a later reload.
 * ClassStructureMonitor relies on this when it uses <= to skip classes that were not reloaded
 * after its baseline.
 */
public interface ReloadInfoIntegration {

  /**
   * How many reloads have been done so far.
   *
   * @return number (id) of current reload.
   */
  Integer getCurrentReloadId();

  /**
   * Checks whether any changes have occurred on classes managed in provided map, which require reloading of the
   * framework module.
   *
   * @param detector detector of specific change
   * @param classes map of class/latest reload ID
   * @param sinceReloadId last reload ID checked in previous invocation, all changes between that reload ID and latest
   * reload IDs are accounted for
   * @return true if change can't be supported by a reload and framework restart should be performed
   */
  boolean isAnyClassStructureChanged(ClassStructureChangeDetector detector, Map<Class<?>, Integer> classes, Integer sinceReloadId);
  
  /*
  * Checks whether Class hierarchy or Annotation on the class have been changed
  * from one ReloadId to current ReloadId.
  * */
  boolean isClassHierarchyOrAnnotationsChanged(Class<?> clazz, Class<?> aClass);
  
  /*
  * Checks whether Field changes or Annotations have been changed on the class 
  * from one ReloadId to current ReloadId.
  * */
  boolean isClassFieldsOrAnnotationsChanged(Class<?> clazz, Class<?> aClass);
}
