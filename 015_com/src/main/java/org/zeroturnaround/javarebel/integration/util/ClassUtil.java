package org.zeroturnaround.javarebel.integration.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Finding the class files of classes by their names.
 */
public class ClassUtil {

  /**
   * @return the class file name of the class, such as "a/b/C.class" for "a.b.C".
   */
  public static String getResourecName(String className) {
    return className.replace('.', '/') + ".class";
  }

  /**
   * @return the class file of the class as the class loader (or the system class loader for
   * <code>null</code>) finds it.
   */
  public static byte[] getBytecode(ClassLoader loader, String className) throws IOException {
    String resourceName = getResourecName(className);
    InputStream in = loader != null ? loader.getResourceAsStream(resourceName) : ClassLoader.getSystemResourceAsStream(resourceName);
    if (in == null)
      throw new IOException("Class file " + resourceName + " not found in " + loader);
    try {
      return IoUtil.getBytes(in);
    }
    finally {
      in.close();
    }
  }
}
