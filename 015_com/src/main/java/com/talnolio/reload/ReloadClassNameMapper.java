/*
 * Supplies one shared NameRemapper that maps a class name by stripping its version suffix through
 * ModuleRegistry.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.NameRemapper;

/**
 * Cleans the name from versioning suffix.
 */
@SuppressWarnings("javadoc")
public class ReloadClassNameMapper extends NameRemapper {

  public static final NameRemapper INSTANCE = new ReloadClassNameMapper();

  @Override
  public String map(String name) {
    return ModuleRegistry.stripVersionSuffix(name);
  }

}
