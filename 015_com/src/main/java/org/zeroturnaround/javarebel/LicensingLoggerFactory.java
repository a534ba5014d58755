package org.zeroturnaround.javarebel;

/**
 * Gives access to the loggers of the licensing classes.
 */
public final class LicensingLoggerFactory {

  private static final LicensingLogger.Factory FACTORY = create();

  private LicensingLoggerFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static LicensingLogger.Factory create() {
    try {
      return (LicensingLogger.Factory) Class.forName("com.talnolio.licensing.LicensingLoggerFactory2").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize LicensingLogger", e);
    }
  }

  /**
   * @param prefix name of the logger, e.g. "Licensing"
   */
  public static LicensingLogger getInstance(String prefix) {
    return FACTORY.prefix(prefix);
  }
}
