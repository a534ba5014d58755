/*
 * Entry points that map a servlet context or resource to the resource configuration of its
 * remoting app, returning null unless the remoting plugin is enabled. Apps are looked up by
 * remoting id in the remoting manager and created and registered on first use, under a class-wide
 * lock so one id yields one app.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

public class RemotingApps
{
  private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Remoting");
  private static Boolean remotingEnabled = null;

  public static RebelConfigData forServletContext(RebelServletContext ctx)
  {
    if (!PluginManager.isEnabled("remoting_plugin")) {
      return null;
    }
    return forRemotingConfig(RemotingContext.forServletContext(ctx));
  }

  public static RebelConfigData forResource(Resource resource) {
    if (!PluginManager.isEnabled("remoting_plugin")) {
      return null;
    }
    return forRemotingConfig(RemotingContext.forResource(resource));
  }

  private static RebelConfigData forRemotingConfig(RemotingContext ctx)
  {
    RemotingAppImpl app = findOrCreateApp(ctx);
    if (app != null) {
      return app.getResourceConf();
    }
    return null;
  }

  private static synchronized RemotingAppImpl findOrCreateApp(RemotingContext ctx)
  {
    // A null remoting context yields no app.
    if (ctx == null) {
      return null;
    }
    try
    {
      RemotingManagerImpl rm = 
        (RemotingManagerImpl)RemotingManagerFactory.getInstance();

      RemotingAppImpl app = (RemotingAppImpl)rm.find(ctx.getSettings().getRemotingId());

      if (app == null) {
        app = new RemotingAppImpl(ctx);
        rm.visit(app);
      }
      return app;
    } catch (Exception e) {
      LOG.error(e);
    }return null;
  }

  public static boolean isRemotingEnabled()
  {
    // Plugin state is read once and cached for all later calls.
    if (remotingEnabled == null) {
      remotingEnabled = Boolean.valueOf(PluginManager.isEnabled("remoting_plugin"));
    }
    return remotingEnabled.booleanValue();
  }
}
