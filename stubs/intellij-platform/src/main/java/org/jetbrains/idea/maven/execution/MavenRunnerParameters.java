// Compile-only stand-in for the Maven plug-in class org.jetbrains.idea.maven.execution.MavenRunnerParameters (bundled
// with the IDE, not served by a registry); the IDE provides the real one. Where a Maven run starts, its goals and the
// profiles switched on (true) or off (false).
package org.jetbrains.idea.maven.execution;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MavenRunnerParameters {

  private String workingDirPath = "";

  private final List<String> goals = new ArrayList<String>();

  private final Map<String, Boolean> profilesMap = new LinkedHashMap<String, Boolean>();

  public String getWorkingDirPath() {
    return workingDirPath;
  }

  public void setWorkingDirPath(String workingDirPath) {
    this.workingDirPath = workingDirPath;
  }

  public List<String> getGoals() {
    return goals;
  }

  public void setGoals(List<String> goals) {
    this.goals.clear();
    if (goals != null) {
      this.goals.addAll(goals);
    }
  }

  public Map<String, Boolean> getProfilesMap() {
    return profilesMap;
  }

  public void setProfilesMap(Map<String, Boolean> profilesMap) {
    this.profilesMap.clear();
    if (profilesMap != null) {
      this.profilesMap.putAll(profilesMap);
    }
  }

  public String toString() {
    return "MavenRunnerParameters{workingDirPath=" + workingDirPath + ", goals=" + goals + ", profiles=" + profilesMap + "}";
  }
}
