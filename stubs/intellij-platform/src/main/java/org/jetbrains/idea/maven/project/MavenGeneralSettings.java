// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.project.MavenGeneralSettings (bundled
// with the IDE, not served by a registry); the IDE provides the real one, the Maven settings of a project.
package org.jetbrains.idea.maven.project;

public class MavenGeneralSettings {

  private String mavenHome = "";

  public String getMavenHome() {
    return mavenHome;
  }

  public void setMavenHome(String mavenHome) {
    this.mavenHome = mavenHome;
  }
}
