/*
 * Maps a servlet context or resource to the Resources configuration of its remoted app, creating
 * and registering a RemotingAppImpl on first use. Both entry points return null when the remoting
 * plugin is disabled or no RemotingContext is found. Creation failures are logged and also give
 * null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

public class RemotingManager2 {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  public static final String PLUGIN_KEY = "remoting_plugin";
  private static Boolean pluginEnabled = null;


  public static Resources getResourceConf(RebelServletContext sc) {
    if (!PluginManager.isPluginEnabled(PLUGIN_KEY)) {
      return null;
    }
    RemotingContext remotingContext = RemotingContext.forServletContext(sc);
    return resolveConf(remotingContext);
  }

  public static Resources getResourceConfForResource(Resource res) {
    if (!PluginManager.isPluginEnabled(PLUGIN_KEY)) {
      return null;
    }
    RemotingContext remotingContext = RemotingContext.forResource(res);
    return resolveConf(remotingContext);
  }

  private static Resources resolveConf(RemotingContext remotingContext) {
    RemotingAppImpl remotingApp = findOrCreateApp(remotingContext);
    return remotingApp != null ? remotingApp.getResourceConf() : null;
  }

  /**
   * Synchronized so two callers for the same app id cannot both construct and register an app,
   * since construction may unpack a whole deployment.
   */
  private static synchronized RemotingAppImpl findOrCreateApp(RemotingContext remotingContext) {
    if (remotingContext == null) {
      return null;
    }
    try {
      RemotingManagerImpl manager = (RemotingManagerImpl) RemotingManagerFactory.getInstance();
      RemotingAppImpl remotingApp = (RemotingAppImpl) manager.find(remotingContext.getAppConfig().getId());
      if (remotingApp == null) {
        remotingApp = new RemotingAppImpl(remotingContext);
        manager.register(remotingApp);
      }
      return remotingApp;
    } catch (Exception e) {
      log.error(e);
      return null;
    }
  }

  /**
   * Caches the first answer from PluginManager, while the two lookup methods above ask it on every
   * call.
   */
  public static boolean isPluginEnabled() {
    if (pluginEnabled == null)  {
      pluginEnabled = PluginManager.isPluginEnabled(PLUGIN_KEY);
    }
    return pluginEnabled;
  }

}
