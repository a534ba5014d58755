package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

public class AgentUtil {

  public static File getRebelJarPath() { return getJarFileForClass(AgentUtil.class); }

  /**
   * Gets the jar file corresponding to the given class, if any.
   */
  private static File getJarFileForClass(Class clazz) {
      ClassLoader cl = clazz.getClassLoader();
      // Classes from the bootstrap loader report a null loader, so fall back to the system loader.
      if (cl == null) {
          cl = ClassLoader.getSystemClassLoader();
      }
      String path = clazz.getName().replace('.', '/') + ".class";
      URL url;
      if (cl == null) {
          url = ClassLoader.getSystemResource(path);
      } else {
          url = cl.getResource(path);
      }
      return getJarFileForURL(url);
  }

  /**
   * Gets the jar file corresponding to the given resource URL, if any.
   */
  private static File getJarFileForURL(URL url) {
      // Decoding turns escapes such as %20 back into characters, and '+' becomes a space.
      String urlPath = URLDecoder.decode(url.getPath());

      // the jar path lies between the protocol prefix and "!/"
      int idx = urlPath.indexOf("!/");
      // Resources outside a jar, such as class directories, have no "!/" and give null.
      if (idx == -1) {
          return null;
      }
      // Example: "file:/opt/x.jar!/a/B.class" yields "/opt/x.jar".
      String filePath = urlPath.substring(urlPath.indexOf(":") + 1, idx);
      return new File(filePath);
  }
}
