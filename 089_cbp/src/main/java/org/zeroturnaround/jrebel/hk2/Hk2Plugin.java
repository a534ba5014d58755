package org.zeroturnaround.jrebel.hk2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.hk2.cbp.ServiceLocatorImplCBP;
import org.zeroturnaround.jrebel.hk2.cbp.SystemDescriptorCBP;
import org.zeroturnaround.jrebel.hk2.cbp.UtilitiesCBP;

/**
 * HK2 service locator support: its reflection caches are cleared on class reloads, and the
 * locator records its binders and services for reloading.
 */
public class Hk2Plugin implements Plugin {

  public void preinit() {
    ClassLoader cl = getClass().getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor(cl, "org.jvnet.hk2.internal.ServiceLocatorImpl", new ServiceLocatorImplCBP());
    integration.addIntegrationProcessor(cl, "org.jvnet.hk2.internal.SystemDescriptor", new SystemDescriptorCBP());
    integration.addIntegrationProcessor(cl, "org.jvnet.hk2.internal.Utilities", new UtilitiesCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.jvnet.hk2.internal.ServiceLocatorImpl") != null;
  }

  public String getId() {
    return "hk2_plugin";
  }

  public String getName() {
    return "HK2 plugin";
  }

  public String getDescription() {
    return "Clears the HK2 reflection caches on class reloads and reloads the services of HK2 service locators.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
