/*
 * Registers a JDBC statement class processor when the plugin is pre-initialised, and lets the host
 * enable the plugin only under the system class loader while no XRebel is detected; the remaining
 * getters only supply identifying metadata.
 */
package org.zeroturnaround.jrebel.jdbc;

import com.talnolio.xrebel.sql.JdbcClasses;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.jdbc.cbp.StatementCBP;

public class JdbcPlugin implements Plugin {
  private static final XRebelDetector detector = new XRebelDetector();

  @Override
  public void preinit() {
    final Integration integration = IntegrationFactory.getInstance();

    // The single StatementCBP instance is registered for every class name in
    // JdbcClasses.statementClasses.
    integration.addIntegrationProcessor(JdbcClasses.statementClasses, new StatementCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    // Both conditions must hold; under any other class loader, or once the detector reports
    // XRebel, this returns false.
    return (classLoader == MiscUtil.getSystemClassLoader()) && !detector.isXRebelPresent();
  }

  @Override
  public String getId() {
    return "jdbc_plugin";
  }

  @Override
  public String getName() {
    return "JDBC Plugin";
  }

  @Override
  public String getDescription() {
    return "<li></li>";
  }

  @Override
  public String getAuthor() {
    return null;
  }

  @Override
  public String getWebsite() {
    return null;
  }

  @Override
  public String getSupportedVersions() {
    return "";
  }

  @Override
  public String getTestedVersions() {
    return "";
  }
}
