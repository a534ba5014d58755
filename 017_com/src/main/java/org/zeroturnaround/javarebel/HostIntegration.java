package org.zeroturnaround.javarebel;

import java.util.List;

/**
 * Registry of server hosts with their deployers, context paths and a default host. Hosts are
 * passed as plain Object.
 */
public interface HostIntegration {

  void registerHost(Object host, ServerDeployer deployer);

  /**
   * Same as the overload above, but registers the host under the given name.
   */
  void registerHost(Object host, String hostName, ServerDeployer deployer);

  void setUseDefaultDeployerForAllHosts(boolean useAllDeployers);

  ServerDeployer getDeployer(String hostName);

  /**
   * Sets the default host.
   */
  void registerDefault(Object host);

  /**
   * Gets the default host object.
   */
  Object getDefaultHost();

  /**
   * Gets the name of the default host.
   */
  String getDefaultHostName();

  /** Sets the default host name. */
  void setDefaultHostName(String hostName);

  List getVirtualHostNames();

  void registerRoot(Object host, String contextPath, String rootPath, int status);

  void registerContextPath(RebelServletContext context, Object host, String contextPath);

  void registerApplication(RebelServletContext context, ApplicationDeployer deployer);

  boolean isVirtualHostsSupported();

  void setVirtualHostsSupported(boolean supported);

}
