// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.execution.MavenRunnerSettings (bundled
// with the IDE, not served by a registry); the IDE provides the real one. The system properties a Maven run gets.
package org.jetbrains.idea.maven.execution;

import java.util.LinkedHashMap;
import java.util.Map;

public class MavenRunnerSettings {

  private final Map<String, String> mavenProperties = new LinkedHashMap<String, String>();

  public Map<String, String> getMavenProperties() {
    return mavenProperties;
  }

  public void setMavenProperties(Map<String, String> mavenProperties) {
    this.mavenProperties.clear();
    if (mavenProperties != null) {
      this.mavenProperties.putAll(mavenProperties);
    }
  }
}
