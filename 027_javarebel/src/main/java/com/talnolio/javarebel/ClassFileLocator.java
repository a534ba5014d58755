package com.talnolio.javarebel;

import java.io.File;

/**
 * Locates Class Files by Class Name.
 */
public interface ClassFileLocator
{
  /**
   * Class loaders rewritten by ClassLoaderMethodAdapter pass themselves wherever this type is
   * expected.
   */
  File getClassFile(String className);
}
