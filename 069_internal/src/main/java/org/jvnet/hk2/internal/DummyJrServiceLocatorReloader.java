package org.jvnet.hk2.internal;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.glassfish.hk2.api.ActiveDescriptor;
import org.glassfish.hk2.api.Descriptor;

/**
 * The reloader of a service locator until a real one is set: it records and reloads nothing.
 */
public class DummyJrServiceLocatorReloader implements JrServiceLocatorReloader {

  public void checkReload() {
  }

  public boolean isReloading() {
    return false;
  }

  public void registerBinders(List<SystemDescriptor<?>> descriptors) {
  }

  public void registerServiceClass(ActiveDescriptor<?> descriptor) {
  }

  public void addInhabitantsFileMappings(Map<URL, Set<Descriptor>> mappings) {
  }
}
