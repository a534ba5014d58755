package com.talnolio.javarebel;

/**
 * Keeps only the name, super name and interface names taken from the parsed class metadata.
 */
class ClassInfo {
  private final String name;
  private final String superName;
  private final String[] interfaces;

  ClassInfo(ClassMetadata d) {
    name = d.getName();
    superName = d.getSuperName();
    interfaces = d.getInterfaces();
  }

  public String getName() {
    return name;
  }

  public String getSuperName() {
    return superName;
  }

  public String[] getInterfaces() {
    return interfaces;
  }
}
