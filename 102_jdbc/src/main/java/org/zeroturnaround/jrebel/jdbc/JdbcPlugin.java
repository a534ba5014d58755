/*
 * Registers a JDBC plugin with JRebel. preinit attaches a StatementCBP processor to the classes
 * listed in JdbcClasses.statementClasses, and checkDependencies enables the plugin only for the
 * system class loader and only when XRebelDetector reports XRebel absent.
 */
package org.zeroturnaround.jrebel.jdbc;

import com.talnolio.xrebel.sql.JdbcClasses;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.jdbc.cbp.StatementCBP;
import org.zeroturnaround.javarebel.util.XRebelDetector;

public class JdbcPlugin implements Plugin {

  private final XRebelDetector detector = new XRebelDetector();

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(JdbcClasses.statementClasses, new StatementCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource classResourceSource) {
    // The && short-circuits, so XRebel detection and its logging run only when cl is the system
    // class loader; other loaders are rejected without a check.
    return cl == MiscUtil.getSystemClassLoader() && !isXRebelPresent();
  }

  private boolean isXRebelPresent() {
    XRebelDetector.Result result = detector.detect();
    // The logged identity comes from the current thread's context class loader, not from the
    // loader passed to checkDependencies.
    String id = MiscUtil.identityToString(Thread.currentThread().getContextClassLoader());

    Logger log = LoggerFactory.getLogger("JDBC");

    if (result.isPresent) {
      log.info(String.format("XRebel is present: %s (%s) %s", result.specificationVersion, result.implementationVersion, id));
      return true;
    } else {
      log.info("XRebel not present: " + id);
      return false;
    }
  }

  public String getId() {
    return "jdbc_plugin";
  }

  public String getName() {
    return "JDBC Plugin";
  }

  public String getDescription() {
    return "<li></li>";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return "";
  }

  public String getTestedVersions() {
    return "";
  }

}
