package com.talnolio.javarebel.remote;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Creates {@link RmiRemoteIntegration} remote handle representing the remote agent.
 */
public class RmiRemoteIntegrationFactory {
  
  /**
   * Creates {@link RmiRemoteIntegration} remote handle representing the remote agent running on
   * <code>host</code> and listening on <code>port</code> via RMI.
   * @param host of the remote agent
   * @param port for RMI connection
   * @return {@link RmiRemoteIntegration} remote handle representing the remote agent.
   * @exception ConnectionException if failed to get remote handle.
   */
  public static RmiRemoteIntegration newInstance(String host, int port) throws ConnectionException {
    try {
      RmiRemoteIntegration rmiRemoteAgent;
      
      Registry rmiRegistry = LocateRegistry.getRegistry(host, port);
      rmiRemoteAgent = (RmiRemoteIntegration) rmiRegistry.lookup("lr-agent");
      
      return rmiRemoteAgent;
    } catch (Exception e) {
      throw new ConnectionException("Can't connect.", e);
    }
  }
  
}
