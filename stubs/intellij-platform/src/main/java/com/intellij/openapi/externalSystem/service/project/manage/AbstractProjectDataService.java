// Compile-only stand-in for the IntelliJ platform class
// com.intellij.openapi.externalSystem.service.project.manage.AbstractProjectDataService (newer than openapi 7.0.3);
// the IDE provides the real one and imports the project model nodes whose data has the service's key.
package com.intellij.openapi.externalSystem.service.project.manage;

import com.intellij.openapi.externalSystem.model.Key;

public abstract class AbstractProjectDataService<E, I> {

  public abstract Key<E> getTargetDataKey();
}
