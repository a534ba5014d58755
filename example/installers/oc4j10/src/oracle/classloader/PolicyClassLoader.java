package oracle.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/** The class loader that the Oracle 10 installer patches (goes into j2ee/home/lib/pcl.jar). */
public class PolicyClassLoader extends URLClassLoader {
  public PolicyClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }

  /** Adds a class folder or jar, as the server does for an application's classes. */
  public void addURL(URL url) {
    super.addURL(url);
  }
}
