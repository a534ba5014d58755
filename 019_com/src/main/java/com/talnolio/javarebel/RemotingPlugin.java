/*
 * Returns the ResourceConf for a servlet context or a rebel-remote.xml resource when the remoting
 * plugin is enabled. Both paths resolve a RemotingContext, then find the app registered under its
 * id or create and register one.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

public class RemotingPlugin
{
	private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

	public static final String PLUGIN_NAME = "remoting_plugin";

	public static ResourceConf getConf(RebelServletContext servletContext)
	{
		if (!PluginManager.isPluginEnabled(PLUGIN_NAME))
			return null;
		return getConfOf(RemotingContext.fromServletContext(servletContext));
	}

	public static ResourceConf getConf(Resource resource)
	{
		if (!PluginManager.isPluginEnabled(PLUGIN_NAME))
			return null;
		return getConfOf(RemotingContext.fromResource(resource));
	}

	private static ResourceConf getConfOf(RemotingContext context)
	{
		final RemotingAppImpl app = getOrCreateApp(context);
		if (app != null)
		{
			return app.getResourceConf();
		}
		return null;
	}
	
	/**
	 * Synchronized so two callers cannot both create an app for one id, which register would
	 * reject. A null context, a constructor failure or any other exception gives null.
	 */
	private static synchronized RemotingAppImpl getOrCreateApp(final RemotingContext context)
	{
		if (context == null)
		{
			return null;
		}
		try
		{
			final RemotingManagerImpl manager = (RemotingManagerImpl)RemotingManagerFactory.getInstance();
			RemotingAppImpl app = (RemotingAppImpl)manager.find(context.getRemotingInfo().getId());
			if (app == null)
			{
				app = new RemotingAppImpl(context);
				manager.register(app);
			}
			return app;
		}
		catch (Exception e)
		{
			log.error(e);
			return null;
		}
	}
	
	private static Boolean enabled = null;
	
	public static boolean isEnabled() {
		// The enabled flag is read once and cached, so later changes to plugin state are not seen
		// here.
		if (enabled == null) {
			enabled = Boolean.valueOf(PluginManager.isPluginEnabled(PLUGIN_NAME));
		}
		return enabled.booleanValue();
    }
}
