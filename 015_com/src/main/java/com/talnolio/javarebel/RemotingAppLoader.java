/*
 * Turns a servlet context or a resource URL into the matching app's resource configuration. Each
 * public entry point returns null when the plugin is disabled, then builds a RemotingContext and
 * hands it to fromConfigSource. That step needs a non-null context and config, starts the embedded
 * server, and finds or creates the app under a class-wide lock. Any exception is logged and yields
 * null.
 */
package com.talnolio.javarebel;

import java.io.IOException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

public class RemotingAppLoader {
  
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");
  
  public static AppGuid fromContext(RebelServletContext servletContext) {
    if (!RemotingUtils.isPluginEnabled()) {
      return null;
    }
    try {
      RemotingContext remotingContext = RemotingContext.create(servletContext);
      return fromConfigSource(remotingContext);
    } catch (Exception e) {
      log.error(e);
    }
    return null;
  }
  
  public static AppGuid fromResource(Resource res) {
    if (!RemotingUtils.isPluginEnabled()) {
      return null;
    }
    try {
      RemotingContext remotingContext = RemotingContext.create(res.toURL());
      return fromConfigSource(remotingContext);
    } catch (Exception e) {
      log.error(e);
    }
    return null;
  }
  
  private static AppGuid fromConfigSource(RemotingContext remotingContext) throws IOException {
    if (remotingContext != null) {
      RemoteConfig remoteConfig = remotingContext.getConfig();
      if (remoteConfig != null) {
        EmbeddedRemotingServer.init();
        return getOrCreateApp(remotingContext, remoteConfig).getResourceConf();
      }
    }
    return null;
  }
  
  /**
   * The class lock means two deployments with the same id cannot both miss in find and then both
   * call register, where the second would throw.
   */
  private static synchronized RemotingApplication getOrCreateApp(RemotingContext remotingContext, RemoteConfig remoteConfig)
      throws IOException {
    RemotingManagerImpl remotingManager = (RemotingManagerImpl) RemotingManagerFactory.getInstance();
    
    // always invalidate if encryption configuration is different or absent
    remotingManager.invalidateOnKeyChange(remoteConfig);
    
    // Lookup runs after invalidation, so an app dropped for a key change is recreated here from
    // the new context.
    RemotingApplication remotingApp = (RemotingApplication) remotingManager.find(remoteConfig.getId());
    if (remotingApp == null) {
      remotingApp = new RemotingApplication(remotingContext);
      remotingManager.register(remotingApp);
    }
    // Runs for new and existing apps alike, so every deployment of the same id is recorded.
    remotingApp.registerDeployment(remotingContext);
    return remotingApp;
  }

}
