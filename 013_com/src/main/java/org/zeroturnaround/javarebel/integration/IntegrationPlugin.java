/*
 * Registers bytecode processors with the shared IntegrationFactory, each paired with one class
 * name or an array of names, so that classes with those names get their bytecode rewritten by the
 * matching processor. The rewritten classes then call back into IntegrationFactory to register
 * their loader and to look up reloadable classes.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.confluence.JarClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.elcommons.BeanInfoManagerClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxClassPathManagerClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.equinox.EquinoxDefaultClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.intellij.IntelliJClassLoaderClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.websphere.CompoundClassLoaderClassBytecodeProcessor;

public class IntegrationPlugin implements Plugin {
  /**
   * IntegrationFactory.getInstance() is fetched afresh for each registration. The nine generic
   * loader names share one processor, and so do the two EL BeanInfoManager names; every other name
   * gets its own processor.
   */
  public void preinit() {
    /*
     Registration of all standard application servers that are known to have 
     simple low-hanging integration fruits.
     */
    final String[] loaders = new String[] {"org.apache.catalina.loader.WebappClassLoader" // Tomcat
                                          , "org.apache.catalina.loader.StandardClassLoader" // Tomcat
                                          , "com.caucho.loader.DynamicClassLoader" // Resin
                                          , "org.mortbay.jetty.webapp.WebAppClassLoader" // Jetty
                                          , "weblogic.utils.classloaders.GenericClassLoader" // WebLogic
                                          , "com.sun.enterprise.loader.EJBClassLoader"
                                          , "com.google.gwt.dev.shell.CompilingClassLoader"
                                          , "com.evermind.naming.ContextClassLoader"
                                          , "com.ibm.ws.bootstrap.ExtClassLoader"  
                                           }; 
    // One FindClassClassBytecodeProcessor instance serves all nine names in the array, so any
    // state it held would be shared across all of those loaders.
    IntegrationFactory.getInstance().addIntegrationProcessor(loaders, new FindClassClassBytecodeProcessor());

    //-- WebSphere
    IntegrationFactory.getInstance().addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new CompoundClassLoaderClassBytecodeProcessor());

    //-- Equinox 
    IntegrationFactory.getInstance().addIntegrationProcessor("org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader", new EquinoxDefaultClassLoaderClassBytecodeProcessor());
    // The two Equinox processors act as a pair. DefaultClassLoader is rewritten to register itself
    // as its own class resource source. ClasspathManager's local lookup is rewritten to ask
    // IntegrationFactory for a reloadable class before its own search.
    IntegrationFactory.getInstance().addIntegrationProcessor("org.eclipse.osgi.baseadaptor.loader.ClasspathManager", new EquinoxClassPathManagerClassBytecodeProcessor());
    
    // IntelliJ
    IntegrationFactory.getInstance().addIntegrationProcessor("com.intellij.util.lang.UrlClassLoader",new IntelliJClassLoaderClassBytecodeProcessor());

    //-- Atlassian plugin JarClassLoader
    IntegrationFactory.getInstance().addIntegrationProcessor("com.atlassian.plugin.loaders.classloading.JarClassLoader", new JarClassLoaderCBP());
    
    //-- Java EL
    IntegrationFactory.getInstance().addIntegrationProcessor(
        new String[] {"com.talnolio.bundled.org.apache.commons.el.BeanInfoManager","org.apache.taglibs.standard.lang.jstl.BeanInfoManager"}, 
        new BeanInfoManagerClassBytecodeProcessor());
  }
}
