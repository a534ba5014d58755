// Compile-only stand-in for the IntelliJ Ultimate class com.intellij.javaee.run.configuration.CommonStrategy (application-server run
// configuration; not in openapi 7.0.3); the IDE provides the real one.
package com.intellij.javaee.run.configuration;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.packaging.artifacts.Artifact;

import java.util.List;

public abstract class CommonStrategy implements RunProfile {

  public abstract List<Artifact> getDeployedArtifacts();
}
