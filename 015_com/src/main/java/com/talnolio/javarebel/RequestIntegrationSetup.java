/*
 * Its static block registers ReloadRequestListener unless request integration is disabled; calling
 * the empty init() just triggers class initialization.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;

public class RequestIntegrationSetup
{
  static final boolean reloadEnabled = PluginConfig.isEnableTestHacks();
  
  static
  {
    if (!ReloadSettings.isRequestIntegrationDisabled()) {
      RequestIntegrationFactory.getInstance().addRequestListener(new ReloadRequestListener());
    }
  }
  
  static void init() {}
}
