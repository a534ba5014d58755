package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;

public class RequestIntegration2 {

  static final boolean enabled = FeatureSettings.isEnableTestHacks();

  static {
    // Runs once, on first initialisation of this class; calling initialize() again adds no second
    // listener.
    RequestIntegrationFactory.getInstance().addRequestListener(new ReloadRequestListener());
  }

  // empty method; calling it only makes sure that this class is initialised.
  static void initialize() {}

}
