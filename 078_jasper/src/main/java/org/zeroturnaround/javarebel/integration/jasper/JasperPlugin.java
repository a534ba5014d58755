package org.zeroturnaround.javarebel.integration.jasper;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.jasper.resource.JspCompilationContextCBP;

/**
 * Jasper JSP compiler support: JSPs and tag files are served from the rebel.xml directories and
 * the exploded tag library jars.
 */
public class JasperPlugin implements Plugin {

  public void preinit() {
    register(getClass().getClassLoader());
  }

  /**
   * Adds the Jasper processors for the given loader chain; subclasses call it before adding
   * their own.
   */
  protected void register(ClassLoader cl) {
    IntegrationFactory.getInstance().addIntegrationProcessor(
        cl,
        "org.apache.jasper.JspCompilationContext",
        new JspCompilationContextCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.apache.jasper.JspCompilationContext") != null;
  }

  public String getId() {
    return "jasper_plugin";
  }

  public String getName() {
    return "Jasper plugin";
  }

  public String getDescription() {
    return "Serves JSPs and tag files from the directories in rebel.xml";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
