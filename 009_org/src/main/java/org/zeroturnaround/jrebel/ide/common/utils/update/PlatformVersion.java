package org.zeroturnaround.jrebel.ide.common.utils.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The version of the IDE platform, as compared with the deprecated versions that the update site
 * lists.
 */
public class PlatformVersion {

  private final String version;

  /**
   * @param version dotted version such as "2019.3.1"; null when unknown
   */
  public PlatformVersion(String version) {
    this.version = version == null ? null : version.trim();
  }

  /**
   * The version and its shorter forms that an entry of the update site may name: "2019.3.1" gives
   * "2019", "2019.3" and "2019.3.1". Empty when the version is unknown.
   */
  public List<String> getMatchableVersions() {
    if (version == null || version.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> result = new ArrayList<String>();
    int dot = version.indexOf('.');
    while (dot > 0) {
      result.add(version.substring(0, dot));
      dot = version.indexOf('.', dot + 1);
    }
    result.add(version);
    return result;
  }

  @Override
  public String toString() {
    return String.valueOf(version);
  }
}
