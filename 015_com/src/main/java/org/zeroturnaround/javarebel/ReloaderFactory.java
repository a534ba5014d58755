package org.zeroturnaround.javarebel;

/**
 * Gives the class reloading API ({@link Reloader}) of the agent.
 */
public final class ReloaderFactory {

  private static final Reloader INSTANCE;

  static {
    try {
      // Loaded by name, so the SDK needs no compile-time link to the core.
      INSTANCE = (Reloader) Class.forName("com.talnolio.javarebel.SDKReloaderImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize Reloader", e);
    }
  }

  private ReloaderFactory() {
  }

  public static Reloader getInstance() {
    return INSTANCE;
  }

}
