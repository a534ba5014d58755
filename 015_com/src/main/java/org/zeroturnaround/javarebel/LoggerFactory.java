package org.zeroturnaround.javarebel;

/**
 * Gives access to the agent's {@link Logger}.
 */
public final class LoggerFactory {

  private static final Logger INSTANCE = create();

  private LoggerFactory() {
  }

  /**
   * Loaded by name, so the SDK needs no compile-time link to the core; a failure leaves this class
   * uninitialized.
   */
  private static Logger create() {
    try {
      return (Logger) Class.forName("com.talnolio.javarebel.SDKLoggerImpl").newInstance();
    } catch (Exception e) {
      throw new RuntimeException("Could not initialize Logger", e);
    }
  }

  public static Logger getInstance() {
    return INSTANCE;
  }

  /**
   * @return a logger whose messages carry the given product prefix
   */
  public static Logger getLogger(String prefix) {
    return INSTANCE.productPrefix(prefix);
  }
}
