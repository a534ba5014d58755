/*
 * Holds the keys and default values for licensing settings. The License Server URL is fixed once,
 * when the interface is initialized.
 */
package com.talnolio.javarebel.conf;

public interface LicensingProperties extends RebelProperties {

  String EXIT_EVAL_KEY = "rebel.exit_eval";

  String FATAL_LICENSING_KEY = "rebel.fatal_licensing";

  String LICENSING_ASYNC_KEY = "rebel.licensing.async";

  String MYJREBEL_HOST_KEY = "rebel.myjrebel.host";

  String MYJREBEL_PORT_KEY = "rebel.myjrebel.port";

  String MYJREBEL_HOST_DEFAULT = "account.vendor.example";

  int MYJREBEL_PORT_DEFAULT = 443;

  /**
   * The host is picked by RebelConf.useTestStorage(), which may log when it picks the test host.
   */
  String LICENSE_SERVER_URL = RebelConf.useTestStorage() ? "https://test.licensing-host.example/"
                                                         : "https://licensing-host.example/";

}
