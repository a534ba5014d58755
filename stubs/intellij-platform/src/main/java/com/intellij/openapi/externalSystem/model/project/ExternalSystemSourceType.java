// Compile-only stand-in for the IntelliJ platform enum com.intellij.openapi.externalSystem.model.project.ExternalSystemSourceType (newer than
// openapi 7.0.3); the IDE provides the real one.
package com.intellij.openapi.externalSystem.model.project;

public enum ExternalSystemSourceType {
  SOURCE, TEST, EXCLUDED, SOURCE_GENERATED, TEST_GENERATED, RESOURCE, TEST_RESOURCE
}
