package weblogic.utils.classloaders;

import java.net.URL;
import java.net.URLClassLoader;

/** The application class loader that the WebLogic installer patches. */
public class GenericClassLoader extends URLClassLoader {
  public GenericClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }

  /** Adds a class folder or jar, as the server does for an application's classes. */
  public void addURL(URL url) {
    super.addURL(url);
  }
}
