/*
 * Decides whether a changed class requires Spring handler mappings to be reloaded.
 * registerController records each reloadable controller with its mapping infos, and maps every
 * reloadable supertype back to the controllers below it. For a controller, shouldReload rescans
 * its mappings through the mapping object, compares them with the recorded set, then asks each
 * handler method. For a tracked supertype it checks the controllers below it, and for an unknown
 * class it asks the mapping whether that class is a controller. onRegisterHandlerMethod collects
 * the rescan results in between.
 */
package org.zeroturnaround.javarebel.spring.handlermethod;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class HandlerMethodReloader {

  private static final Logger log = LoggerFactory.getLogger("Spring");

  private final Reloader reloaderInstance;
  private final JrAbstractHandlerMethodMapping handlerMethodMapping;

  /**
   * Holds controllers and their reloadable supertypes; getAllTrackedClasses returns this set
   * itself, so later changes show through.
   */
  private Set<Class<?>> controllerAndSuperClasses = new HashSet<Class<?>>();
  private Map<Class<?>, Set<Object>> classToMappingInfos = new HashMap<Class<?>, Set<Object>>();
  /**
   * Maps each tracked type, including each controller itself, to the controllers whose hierarchy
   * contains it.
   */
  private Map<Class<?>, Set<Class<?>>> classToControllerClass = new HashMap<Class<?>, Set<Class<?>>>();

  /**
   * Scratch set, filled only by onRegisterHandlerMethod during a rescan and emptied by
   * hasChangedMappings.
   */
  private Set<Object> rescannedMappingInfos = new HashSet<Object>();

  public HandlerMethodReloader(JrAbstractHandlerMethodMapping handlerMethodMapping) {
    this.handlerMethodMapping = handlerMethodMapping;
    this.reloaderInstance = ReloaderFactory.getInstance();
  }

  public void reset() {
    controllerAndSuperClasses.clear();
    classToMappingInfos.clear();
    classToControllerClass.clear();
  }

  public Collection<Class<?>> getAllTrackedClasses() {
    return controllerAndSuperClasses;
  }

  public void registerController(Class<?> controllerClass, Object mappingInfo) {
    if (!reloaderInstance.isReloadableClass(controllerClass)) {
      return;
    }

    // The controller is passed as both arguments, so it also ends up mapped to itself in
    // classToControllerClass.
    addParentsToTrackableList(controllerClass, controllerClass);

    Set<Object> mappingInfos = classToMappingInfos.get(controllerClass);
    if (mappingInfos == null) {
      mappingInfos = new HashSet<Object>();
      classToMappingInfos.put(controllerClass, mappingInfos);
    }

    mappingInfos.add(mappingInfo);
  }

  private void addParentsToTrackableList(Class<?> controllerClass, Class<?> currentClass) {
    // Climbing stops at the first non-reloadable type, so that type and everything above it go
    // untracked.
    if (!reloaderInstance.isReloadableClass(currentClass)) {
      return;
    }

    controllerAndSuperClasses.add(currentClass);

    Set<Class<?>> controllers = classToControllerClass.get(currentClass);
    if (controllers == null) {
      controllers = new HashSet<Class<?>>();
      classToControllerClass.put(currentClass, controllers);
    }
    controllers.add(controllerClass);

    for (Class<?> iface : currentClass.getInterfaces()) {
      addParentsToTrackableList(controllerClass, iface);
    }

    addParentsToTrackableList(controllerClass, currentClass.getSuperclass());
  }

  public boolean shouldReload(Class<?> c) {
    // Compared by name rather than by Class identity.
    if ("org.springframework.web.servlet.handler.MappedInterceptor".equals(c.getName())) {
      return true;
    }
    
    // Checked before classToControllerClass, which also holds every controller, so controllers
    // always take this branch.
    if (classToMappingInfos.containsKey(c)) {
      if (hasChangedMappings(c)) {
        log.info("Reloading controllers due to changed mappings in {}", c);
        return true;
      }

      log.trace("Controller mappings have not changed in {}", c);

      for (Object mappingInfo : classToMappingInfos.get(c)) {
        JrHandlerMethod method = handlerMethodMapping.jrGetHandlerMappings().get(mappingInfo);

        log.trace("Checking HandlerMethod '{}' for changes", method);

        if (method.jrShouldReload(c)) {
          log.info("Reloading controllers due to meta-info change in mapping '{}'", mappingInfo);
          return true;
        }
      }
      
      log.trace("Controller '{}' mappings or meta-info has not changed", c);

      return false;
    } else if (classToControllerClass.containsKey(c)) {
      // Example: a changed base class shared by controllers A and B triggers a reload if either A
      // or B would.
      return shouldReload(classToControllerClass.get(c));
    } else {
      return handlerMethodMapping.jrIsController(c);
    }

  }

  private boolean shouldReload(Set<Class<?>> classes) {
    for (Class<?> controllerClass : classes) {
      if (shouldReload(controllerClass)) {
        return true;
      }
    }
    return false;
  }

  public void onRegisterHandlerMethod(Object mappingInfo) {
    rescannedMappingInfos.add(mappingInfo);
  }

  private boolean hasChangedMappings(Class<?> c) {
    handlerMethodMapping.jrRescanMappingInfos(c);
    // Example: recorded {m1, m2} but the rescan reported only {m1}, so changed is true.
    boolean changed = !classToMappingInfos.get(c).equals(rescannedMappingInfos);
    // Cleared so that the next rescan starts from an empty set.
    rescannedMappingInfos.clear();
    return changed;
  }

}
