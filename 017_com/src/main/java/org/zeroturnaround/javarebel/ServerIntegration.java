/*
 * Declares server lifecycle callbacks: initialization with name and version, the running notice,
 * HTTP socket registration and a domain-lock switch.
 */
package org.zeroturnaround.javarebel;

public interface ServerIntegration {

  void setExclusiveDomainLockEnabled(boolean enabled);

  void fireServerInit(String name, String version, boolean useDeplmap);

  void fireServerRunning();

  void registerHttpSocket(String protocol, int port);

}
