// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.model.MavenExplicitProfiles (bundled with
// the IDE, not served by a registry); the IDE provides the real one. The profiles switched on and off in the IDE.
package org.jetbrains.idea.maven.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

public class MavenExplicitProfiles implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Collection<String> enabledProfiles;

  private final Collection<String> disabledProfiles;

  public MavenExplicitProfiles(Collection<String> enabledProfiles, Collection<String> disabledProfiles) {
    this.enabledProfiles = new LinkedHashSet<String>(enabledProfiles);
    this.disabledProfiles = new LinkedHashSet<String>(disabledProfiles);
  }

  public Collection<String> getEnabledProfiles() {
    return enabledProfiles;
  }

  public Collection<String> getDisabledProfiles() {
    return disabledProfiles;
  }
}
