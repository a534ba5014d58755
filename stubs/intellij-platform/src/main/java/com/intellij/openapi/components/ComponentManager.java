// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.components.ComponentManager in its
// newer form (getService) that replaces the openapi 7.0.3 one; the IDE provides the real one. The pico container
// accessor of 7.0.3 is left out (nothing calls it).
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;

public interface ComponentManager extends UserDataHolder, Disposable {

  BaseComponent getComponent(String name);

  <T> T getComponent(Class<T> interfaceClass);

  <T> T getComponent(Class<T> interfaceClass, T defaultImplementationIfAbsent);

  Class[] getComponentInterfaces();

  boolean hasComponent(Class interfaceClass);

  <T> T[] getComponents(Class<T> baseClass);

  MessageBus getMessageBus();

  boolean isDisposed();

  ComponentConfig[] getComponentConfigurations();

  Object getComponent(ComponentConfig componentConfig);

  <T> T[] getExtensions(ExtensionPointName<T> extensionPointName);

  ComponentConfig getConfig(Class componentImplementation);

  /** The service registered under the given class (newer platforms keep services apart from components). */
  default <T> T getService(Class<T> serviceClass) {
    return getComponent(serviceClass);
  }
}
