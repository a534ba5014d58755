package org.jvnet.hk2.internal;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.glassfish.hk2.api.ActiveDescriptor;
import org.glassfish.hk2.api.Descriptor;

/**
 * Reloads the services of an HK2 service locator: ServiceLocatorImplCBP hands it the descriptors
 * that the locator adds and reifies, and it rebinds or reifies again what changed.
 */
public interface JrServiceLocatorReloader {

  /**
   * Reloads the changed binders, services and inhabitants files.
   */
  void checkReload();

  /**
   * True while this thread runs a reload.
   */
  boolean isReloading();

  /**
   * The descriptors that one configuration commit added.
   */
  void registerBinders(List<SystemDescriptor<?>> descriptors);

  void registerServiceClass(ActiveDescriptor<?> descriptor);

  /**
   * The descriptors read from each inhabitants file, by the file's URL.
   */
  void addInhabitantsFileMappings(Map<URL, Set<Descriptor>> mappings);
}
