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

/**
 * Helper class for working with reloading of {@link JrHandlerMethod HandlerMethod}s.
 */
public class HandlerMethodReloader {

  private static final Logger log = LoggerFactory.getLogger("Spring");
  private static final Reloader reloaderInstance = ReloaderFactory.getInstance();
  private final JrAbstractHandlerMethodMapping handlerMethodMapping;
  /**
   * Contains all the controller classes that should be tracked and therefore their change should cause reloading.
   * Super-classes and interfaces of controllers are also listed in this collection.
   */
  private Set<Class<?>> controllerAndSuperClasses = new HashSet<>();

  /**
   * Contains for each controller class the set of mapping objects of its {@link JrHandlerMethod HandlerMethod}s
   */
  private Map<Class<?>, Set<Object>> classToMappingInfos = new HashMap<>();

  /**
   * Contains for each tracked class its controller subclasses
   */
  private Map<Class<?>, Set<Class<?>>> classToControllerClass = new HashMap<>();

  /**
   * Holds mapping infos reported through onRegisterHandlerMethod; hasChangedMappings empties it
   * after every comparison.
   */
  private Set<Object> rescannedMappingInfos = new HashSet<>();

  public HandlerMethodReloader(JrAbstractHandlerMethodMapping handlerMethodMapping) {
    this.handlerMethodMapping = handlerMethodMapping;
  }

  /**
   * Reset the current state to scan for {@link JrHandlerMethod HandlerMethod}s again.
   */
  public void reset() {
    // rescannedMappingInfos is not cleared here, since hasChangedMappings already empties it after
    // each comparison.
    controllerAndSuperClasses.clear();
    classToMappingInfos.clear();
    classToControllerClass.clear();
  }

  public Collection<Class<?>> getAllTrackedClasses() {
    // Returns the live set, not a copy, so later registrations and reset() show through to
    // callers.
    return this.controllerAndSuperClasses;
  }

  /**
   * Add {@code controllerClass} to list of tracked classes. Checks if the class should be treated as a reloadable class.
   * Adds all super-classes and interfaces to the list of tracked classes as well.
   */
  public void registerController(final Class<?> controllerClass, final Object mappingInfo) {
    // Non-reloadable controllers are ignored entirely, so they are never tracked and never trigger
    // a reload through registration.
    if (!reloaderInstance.isReloadableClass(controllerClass)) {
      return;
    }

    // A controller with several handler methods is registered once per mapping; the sets make the
    // repeated parent walk harmless.
    addParentsToTrackableList(controllerClass, controllerClass);
    Set<Object> mappings = this.classToMappingInfos.get(controllerClass);
    if (mappings == null) {
      mappings = new HashSet<>();
      this.classToMappingInfos.put(controllerClass, mappings);
    }

    mappings.add(mappingInfo);
  }

  private void addParentsToTrackableList(Class<?> controllerClass, Class<?> controllerSuperClass) {
    // Ancestors above a non-reloadable type are not visited, even when they are reloadable
    // themselves.
    if (!reloaderInstance.isReloadableClass(controllerSuperClass)) {
      return;
    }

    this.controllerAndSuperClasses.add(controllerSuperClass);
    Set<Class<?>> controllerClasses = this.classToControllerClass.get(controllerSuperClass);
    if (controllerClasses == null) {
      controllerClasses = new HashSet<>();
      this.classToControllerClass.put(controllerSuperClass, controllerClasses);
    }
    // Each ancestor maps back to every controller beneath it, so a change in a shared base class
    // checks all of them.
    controllerClasses.add(controllerClass);
    final Class<?>[] interfaces = controllerSuperClass.getInterfaces();
    for (Class<?> interfaceClass : interfaces) {
      addParentsToTrackableList(controllerClass, interfaceClass);
    }
    // Interfaces of each superclass are walked when it is visited; a type reached by several paths
    // is just added again.
    addParentsToTrackableList(controllerClass, controllerSuperClass.getSuperclass());
  }

  /**
   * Checks if {@code clazz} itself has changed or if one of the controllers registered for it has changed.
   *
   * @param clazz class to check
   * @return true if controllers should be reloaded
   */
  public boolean shouldReload(final Class<?> clazz) {
    // MappedInterceptor changes trigger a reload whether or not the class is tracked.
    if ("org.springframework.web.servlet.handler.MappedInterceptor".equals(clazz.getName())) {
      return true; // in all cases
    }

    if (classToMappingInfos.containsKey(clazz)) {

      // class is registered as controller
      if (hasChangedMappings(clazz)) {// first check for mapping change
        log.info("Reloading controllers due to changed mappings in {}", clazz);
        return true;
      } else {
        log.trace("Controller mappings have not changed in {}", clazz);
        for (final Object mappingInfo : classToMappingInfos.get(clazz)) {
          final JrHandlerMethod jrHandlerMethod = handlerMethodMapping.jrGetHandlerMappings().get(mappingInfo);
          log.trace("Checking HandlerMethod '{}' for changes", jrHandlerMethod);
          if (jrHandlerMethod.jrShouldReload(clazz)) {
            log.info("Reloading controllers due to meta-info change in mapping '{}'", mappingInfo);
            return true;
          }
        }
        log.trace("Controller '{}' mappings or meta-info has not changed", clazz);
      }
    } else if (classToControllerClass.containsKey(clazz)) {
      // A tracked ancestor reloads if any controller registered beneath it would reload.
      return shouldReload(classToControllerClass.get(clazz));
    } else { // not tracked yet
      // An untracked class reloads only if it is a controller, so controllers not yet registered
      // still cause a reload.
      return handlerMethodMapping.jrIsController(clazz);
    }
    return false;
  }

  /** Helper shortcut */
  private boolean shouldReload(Set<Class<?>> clazzes) {
    for (final Class<?> clazz : clazzes) {
      if (shouldReload(clazz)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects the mapping infos registered while rescanning a controller.
   */
  public void onRegisterHandlerMethod(Object mappingInfo) {
    this.rescannedMappingInfos.add(mappingInfo);
  }

  /** rescannedMappingInfos is filled by the rescan and cleared afterwards */
  private boolean hasChangedMappings(Class<?> clazz) {
    handlerMethodMapping.jrRescanMappingInfos(clazz);
    // Compared as sets, so only added or removed mapping infos count; order and duplicates make no
    // difference.
    boolean hasChangedMappings = !classToMappingInfos.get(clazz).equals(this.rescannedMappingInfos);
    // Emptied so the next rescan starts from nothing.
    this.rescannedMappingInfos.clear();
    return hasChangedMappings;
  }
}
