package org.zeroturnaround.jrebel.client.xmlgen;

/**
 * The build tools that can generate a module's rebel.xml.
 */
public enum BuildTool {
  MAVEN("maven"),
  GRADLE("gradle");

  private final String name;

  BuildTool(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the tool stored under this name, or null for null or an unknown name.
   */
  public static BuildTool find(String name) {
    for (BuildTool tool : values()) {
      if (tool.name.equals(name)) {
        return tool;
      }
    }
    return null;
  }
}
