/*
 * Supplies one shared JDBC integration, loaded by class name through reflection when this class is
 * initialized. If loading, casting or constructing it throws an Exception, the error is logged and
 * a no-op instance takes its place. Its add and remove calls return false, so getInstance never
 * returns null.
 */
package org.zeroturnaround.javarebel.jdbc;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JdbcIntegrationFactory {

  private static final Logger log = LoggerFactory.getLogger("JDBC");

  private static final JdbcIntegration INSTANCE;

  private static final String IMPLEMENTATION_NAME = "com.talnolio.javarebel.ab";

  static {
    JdbcIntegration integration;
    try {
      // newInstance needs an accessible no-argument constructor on the named class.
      integration = (JdbcIntegration)Class.forName(IMPLEMENTATION_NAME).newInstance();
    }
    catch (Exception e) {
      integration = createDummyInstance();
      log.error(e);
    }

    INSTANCE = integration;
  }

  public static JdbcIntegration getInstance() {
    return INSTANCE;
  }

  private static JdbcIntegration createDummyInstance() {
    return new JdbcIntegration() {
      public void notifyListeners(int event) {
      }

      public boolean addListener(JdbcIntegrationListener listener) {
        return false;
      }

      public boolean removeListener(JdbcIntegrationListener listener) {
        return false;
      }
    };
  }
}
