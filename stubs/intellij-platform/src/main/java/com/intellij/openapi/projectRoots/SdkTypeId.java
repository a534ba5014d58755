// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.projectRoots.SdkTypeId (newer than
// openapi 7.0.3); the IDE provides the real one, the type of an SDK as Sdk.getSdkType() returns it.
package com.intellij.openapi.projectRoots;

public interface SdkTypeId {
  String getName();

  String getVersionString(Sdk sdk);
}
