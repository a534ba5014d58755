package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Gives access to the {@link Licensing} of the agent.
 */
public final class LicensingFactory {

  private static final String IMPL = "com.talnolio.javarebel.SDKLicensingImpl";

  private static Licensing instance;

  private LicensingFactory() {
  }

  public static synchronized Licensing getInstance() {
    if (instance == null) {
      instance = create(LicensingFactory.class.getClassLoader());
    }
    return instance;
  }

  /**
   * @param rebelJar the agent jar to take the licensing from when this class path lacks it; null
   *          for this class path
   */
  public static Licensing getInstance(File rebelJar) {
    if (rebelJar == null) {
      return getInstance();
    }
    try {
      ClassLoader loader = new URLClassLoader(new URL[] { rebelJar.toURI().toURL() },
          LicensingFactory.class.getClassLoader());
      return create(loader);
    } catch (java.net.MalformedURLException e) {
      throw new RuntimeException("Could not initialize Licensing from " + rebelJar, e);
    }
  }

  private static Licensing create(ClassLoader loader) {
    try {
      return (Licensing) Class.forName(IMPL, true, loader).newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize Licensing", e);
    }
  }
}
