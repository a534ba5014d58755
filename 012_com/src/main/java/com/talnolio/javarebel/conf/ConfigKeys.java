/*
 * Holds property names and defaults for licensing configuration on top of RebelProperties.
 */
package com.talnolio.javarebel.conf;

public abstract interface ConfigKeys
  extends RebelProperties
{
  public static final String EXIT_EVAL_PROPERTY = "rebel.exit_eval";
  
  public static final String FATAL_LICENSING_PROPERTY = "rebel.fatal_licensing";
  
  public static final String LICENSE_PROPERTY = "rebel.license";
  
  public static final String LICENSING_ASYNC_PROPERTY = "rebel.licensing.async";
  
  public static final String NATIVE_PROXY_AUTH_PROPERTY = "rebel.http.native_proxy_auth";
  
  public static final String MYJREBEL_HOST_PROPERTY = "rebel.myjrebel.host";
  public static final String MYJREBEL_PORT_PROPERTY = "rebel.myjrebel.port";
  public static final String DEFAULT_MYJREBEL_HOST = "account.vendor.example";
  public static final int DEFAULT_MYJREBEL_PORT = 443;
  /**
   * Chosen once when the interface is initialized: the staging base URL if RebelConf reports test
   * storage, otherwise the production one; LeaseManager appends the server GUID to it.
   */
  public static final String LICENSE_SERVER_URL = RebelConf.hasTestStorage() ? "https://licenses-staging.vendor.example/" : "https://licenses.vendor.example/";
}
