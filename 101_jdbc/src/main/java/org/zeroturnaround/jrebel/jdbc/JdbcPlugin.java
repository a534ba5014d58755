package org.zeroturnaround.jrebel.jdbc;

import com.talnolio.xrebel.sql.JdbcClasses;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jdbc.cbp.StatementCBP;

/**
 * JDBC plugin. Does nothing, if X-Rebel is present.
 */
public class JdbcPlugin implements Plugin {
  /** Detector of X-Rebel. */
  private static final XRebelDetector detector = new XRebelDetector();
  /** Plugin logger. */
  private static final Logger log = LoggerFactory.getLogger("JDBC");

  /**
   * Registers class byte-code processor.
   */
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    ClassLoader classLoader = JdbcPlugin.class.getClassLoader();
    // Registers the processor with this plugin's own class loader for every class in
    // JdbcClasses.statementClasses; this step does not check for X-Rebel.
    integration.addIntegrationProcessor(
        classLoader, JdbcClasses.statementClasses, new StatementCBP());
  }
  
  /** 
   * Checks the dependencies.
   * @param appLoader application class loader.
   * @param resourceSource application resource source.
   * @return false, if X-Rebel is detected. Returns true otherwise.
   */
  public boolean checkDependencies(ClassLoader appLoader,
      ClassResourceSource resourceSource) {
    // The detector is static and caches its answer, so every call in this JVM gets the result of
    // the first detection.
    return !detector.isXRebelPresent();
  }

  public String getId() {
    return "jdbc_plugin";
  }

  public String getName() {
    return "JDBC Plugin";
  }

  public String getDescription() {    
    StringBuilder res = new StringBuilder();
    
    res.append("<li>"); 
    res.append("</li>");
    
    return res.toString(); 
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
