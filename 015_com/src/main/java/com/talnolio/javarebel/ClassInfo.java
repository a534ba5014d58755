package com.talnolio.javarebel;

/**
 * Keeps only the name and interface names taken from the parsed class metadata.
 */
class ClassInfo {
  private final String name;
  private final String[] interfaces;

  ClassInfo(ClassMetadata d) {
    name = d.getName();
    interfaces = d.getInterfaces();
  }

  public String getName() {
    return name;
  }

  public String[] getInterfaces() {
    return interfaces;
  }
}
