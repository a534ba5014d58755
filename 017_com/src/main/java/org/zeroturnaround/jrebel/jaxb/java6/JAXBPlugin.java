/*
 * Hooks bytecode processors into the JDK's internal JAXB runtime so it can cope with reloaded
 * classes. preinit registers four processors with the shared integration, each keyed by a class
 * name, and checkDependencies enables the plugin only when the JAXB context classes can be found.
 * The remaining methods give the plugin's id, name and description; the author, website and
 * version getters return null.
 */
package org.zeroturnaround.jrebel.jaxb.java6;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jaxb.java6.cbp.AccessorInjectorCBP;
import org.zeroturnaround.jrebel.jaxb.java6.cbp.JAXBContextBuilderCBP;
import org.zeroturnaround.jrebel.jaxb.java6.cbp.JAXBContextFactoryCBP;
import org.zeroturnaround.jrebel.jaxb.java6.cbp.JAXBContextImplCBP;

public class JAXBPlugin implements Plugin
{
  public void preinit()
  {
    // Every processor below is registered against the class loader that loaded this plugin.
    ClassLoader loader = getClass().getClassLoader();

    Integration integration = IntegrationFactory.getInstance();

    // Each call pairs a fully qualified class name with the processor meant for that class; the
    // name containing $ targets the nested builder class.
    integration.addIntegrationProcessor(loader, "com.sun.xml.internal.bind.v2.runtime.reflect.opt.AccessorInjector", new AccessorInjectorCBP());
    integration.addIntegrationProcessor(loader, "com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl", new JAXBContextImplCBP());
    integration.addIntegrationProcessor(loader, "com.sun.xml.internal.bind.v2.ContextFactory", new JAXBContextFactoryCBP());
    integration.addIntegrationProcessor(loader, "com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl$JAXBContextBuilder", new JAXBContextBuilderCBP());
  }

  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource)
  {
    // Both class resources must be present; the non-short-circuit & evaluates both lookups but
    // yields the same result as && would.
    return classResourceSource.getClassResource("com.sun.xml.internal.bind.v2.runtime.JAXBContextImpl") != null & classResourceSource.getClassResource("com.sun.xml.internal.bind.v2.ContextFactory") != null;
  }

  public String getId()
  {
    return "jaxb_plugin";
  }

  public String getName()
  {
    return "JAXB Plugin";
  }

  public String getDescription()
  {
    return "Enables support for class reloading to JAXB 2 RI";
  }

  public String getAuthor() {
    // This getter and the three after it return null, so no author, website or version data is
    // supplied.
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return null;
  }

  public String getTestedVersions() {
    return null;
  }
}
