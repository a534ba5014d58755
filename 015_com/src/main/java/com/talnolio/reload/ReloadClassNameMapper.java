package com.talnolio.reload;

import com.talnolio.javarebel.ClassNameMapper;

/**
 * Cleans the name from versioning suffix.
 */
@SuppressWarnings("javadoc")
public class ReloadClassNameMapper extends ClassNameMapper {

  /**
   * Shared stateless instance; names are mapped only by stripping the version suffix.
   */
  public static final ClassNameMapper INSTANCE = new ReloadClassNameMapper();

  @Override
  public String mapName(String name) {
    return ModuleRegistry.stripVersionSuffix(name);
  }

}
