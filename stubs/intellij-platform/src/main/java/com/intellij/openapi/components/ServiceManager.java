// Stand-in for the IntelliJ platform class com.intellij.openapi.components.ServiceManager in its newer form that replaces
// the openapi 7.0.3 one (which asks the pico container that the ComponentManager stand-in leaves out): a service is
// asked of the application, project or module that holds it. The IDE provides the real one.
package com.intellij.openapi.components;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

public class ServiceManager {

  public static <T> T getService(Class<T> serviceClass) {
    return ApplicationManager.getApplication().getService(serviceClass);
  }

  public static <T> T getService(Project project, Class<T> serviceClass) {
    return project.getService(serviceClass);
  }

  public static <T> T getService(Module module, Class<T> serviceClass) {
    return module.getService(serviceClass);
  }
}
