/*
 * Registers bytecode processors with the JRebel integration so two JAXB runtime classes under the
 * com.ibm.jtc package are patched to support class reloading. preinit performs the registration,
 * and checkDependencies reports whether the context class can be found.
 */
package org.zeroturnaround.jrebel.jaxb.ibm;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.jaxb.java6.cbp.AccessorInjectorCBP;
import org.zeroturnaround.jrebel.jaxb.ibm.cbp.JAXBContextImplCBP;

public class JAXBIbmPlugin implements Plugin {

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    // Each processor is tied to a fully qualified class name and this plugin's own class loader.
    // The accessor processor is reused from the java6 package.
    integration.addIntegrationProcessor(cl,
        "com.ibm.jtc.jax.xml.bind.v2.runtime.reflect.opt.AccessorInjector", new AccessorInjectorCBP());
    integration.addIntegrationProcessor(cl,
        "com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl", new JAXBContextImplCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Returns true only when the resource lookup for the IBM context class is non-null.
    return crs.getClassResource("com.ibm.jtc.jax.xml.bind.v2.runtime.JAXBContextImpl") != null;
  }

  public String getId() {
    return "jaxb_plugin";
  }

  public String getName() {
    return null;
  }

  public String getDescription() {
    return "Enables support for class reloading to JAXB 2 implementation bundled with IBM WebSphere 8";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
