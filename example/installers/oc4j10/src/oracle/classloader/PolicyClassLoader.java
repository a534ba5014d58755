package oracle.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/** The class loader that the Oracle 10 installer patches (goes into j2ee/home/lib/pcl.jar). */
public class PolicyClassLoader extends URLClassLoader {
  public PolicyClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }
}
