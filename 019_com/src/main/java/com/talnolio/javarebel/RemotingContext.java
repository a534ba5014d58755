/*
 * Turns a servlet context or a rebel-remote.xml resource into a RemotingContext, which bundles the
 * app source, the remoting info and whether the app is a web app. Contexts are cached per remoting
 * id in a static map, so repeated lookups return the same object until removeContext drops it.
 * Both factory paths do their work under the class lock and may start the embedded server when a
 * remoting port is configured. For URLs, createAppSource maps the URL's protocol to an application
 * root, stepping out of WEB-INF/classes where found, and hands that root to AppSourceFactory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.RequestCountingUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class RemotingContext
{
	private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

	private static final Map contextCache = Collections.synchronizedMap(new HashMap());
	private final AppSource appSource;
	private final RemotingInfo remotingInfo;
	private final boolean webApp;

	public RemotingContext(AppSource appSource, RemotingInfo remotingInfo, boolean web)
	{
		this.appSource = appSource;
		this.remotingInfo = remotingInfo;
		webApp = web;
	}

	public AppSource getAppSource()
	{
		return appSource;
	}

	public RemotingInfo getRemotingInfo()
	{
		return remotingInfo;
	}

	public boolean isWeb()
	{
		return webApp;
	}

	/**
	 * Returns null when the servlet context carries no remoting info; a context newly built here
	 * is marked as a web app.
	 */
	public static synchronized RemotingContext fromServletContext(RebelServletContext servletContext)
	{
		RemotingInfo remotingInfo = RemotingInfo.fromServletContext(servletContext);
		if (remotingInfo == null)
			return null;

		String id = remotingInfo.getId();
		RemotingContext fromCache = (RemotingContext) contextCache.get(id);
		if (fromCache != null)
		{
			log.log("Using cached RemotingContext");
			return fromCache;
		}
		log.log("Creating RemotingContext from RebelServletContext");
		startEmbeddedServer();

		AppSource appSource = AppSourceFactory.fromServletContext(servletContext);
		RemotingContext ctx = new RemotingContext(appSource, remotingInfo, true);
		contextCache.put(id, ctx);
		return ctx;
	}

	public static RemotingContext fromResource(final Resource resource)
	{
		final java.net.URL url = resource.toURL();
		final String end = url.toString();
		final String rebelEnd = "rebel-remote.xml";
		// Only rebel-remote.xml URLs are accepted; any other resource throws IllegalStateException
		// rather than returning null.
		if (end.endsWith(rebelEnd))
		{
			return fromUrl(url);
		}
		throw new IllegalStateException("URL of the " + end + " does not end with '" + rebelEnd + "'");
	}

	private static synchronized RemotingContext fromUrl(URL rebelRemoteURL)
	{
		try
		{
			// The embedded server is started even before the null and cache checks below.
			startEmbeddedServer();

			log.log("Finding/creating RemotingContext from rebelRemoteURL: " + rebelRemoteURL);

			// no url - no remoting
			if (rebelRemoteURL == null)
				return null;

			// find Remoting Info id by url
			RemotingInfo remotingInfo = RemotingInfo.fromUrl(rebelRemoteURL);
			if (remotingInfo == null)
				return null;
			String id = remotingInfo.getId();

			// check Remoting Context cache
			RemotingContext fromCache = (RemotingContext) contextCache.get(id);
			if (fromCache != null)
			{
				log.log("Using cached RemotingContext");
				return fromCache;
			}

			log.log("Creating new RemotingContext");

			// determine if web
			boolean web = rebelRemoteURL.toString().indexOf("WEB-INF/classes") != -1;
			if (rebelRemoteURL.toString().indexOf("_wl_cls_gen.jar") != -1)
			{
				web = true;
			}

			// create app source
			RemotingContext ctx = new RemotingContext(createAppSource(rebelRemoteURL), remotingInfo, web);
			contextCache.put(id, ctx);

			return ctx;
		}
		catch (Exception e)
		{
			// Any failure while resolving or creating the context is logged and becomes a null
			// result, not an exception.
			log.echo("Error! Unable to create RemotingContext");
			log.error(e);
			return null;
		}
	}

	private static EmbeddedServer embeddedServer = null;

	/**
	 * Servlet context used for requests that arrive through the embedded server; it is registered
	 * for request counting once the server starts.
	 */
	final static RebelServletContext embeddedContext = new EmbeddedServletContext();

	private static void startEmbeddedServer()
	{
		log.info("initJetty");
		final int port = RebelProperties.getIntProperty("rebel.remoting_port", -1);
		log.info("Remoting port is configured to " + port);
		// The field is assigned before start, so this runs at most once per class load: a failed
		// start is logged and not retried. A port of -1, the default, leaves it off.
		if (embeddedServer == null && port != -1)
		{
			log.infoEcho("starting embedded remoting on port " + port);
			embeddedServer = createEmbeddedServer(port);
			try
			{
				embeddedServer.start();
				RequestCountingUtil.register(embeddedContext);
				registerShutdownHook(embeddedServer);
				log.infoEcho("embedded remoting started successfully");
			}
			catch (Exception e)
			{
				log.warnEcho("embedded remoting failed to start", e);
				e.printStackTrace();
			}
		}
	}

	private static void registerShutdownHook(final EmbeddedServer serv)
	{
		Runtime.getRuntime().addShutdownHook(new ServerShutdownHook(serv));
	}

	private static EmbeddedServer createEmbeddedServer(final int port)
	{
		final EmbeddedServer server = new EmbeddedServer(port);

		server.addServlet(createServletHolder("EmbeddedRemoting"));

		server.setHandler(new RemotingServlet());

		return server;
	}

	private static ServletHolder createServletHolder(final String name)
	{
		final ServletHolder servletHolder = new ServletHolder();
		servletHolder.setName(name);
		servletHolder.setEager(true);
		return servletHolder;
	}

	private static AppSource createAppSource(URL rebelRemoteURL) throws Exception
	{
		File appRoot = null;
		URL appRootURL = null;

		// Bundle URLs are first swapped for their local URL; the jar check comes before the
		// protocol tests, and vfsfile is handled like file.
		URL url = resolveBundleUrl(rebelRemoteURL);
		String protocol = url.getProtocol();
		if (ResourceUtils.isJarURL(url))
		{
			appRoot = getJarFile(url);
		}
		else if (protocol.equals("file") || protocol.equals("vfsfile"))
		{
			appRoot = getFileFromUrl(url);
		}
		else if (protocol.equals("vfs"))
		{
			return createVfsSource(url);
		}
		else if (protocol.equals("vfszip"))
		{
			// vfszip yields a root URL instead of a File, while the vfs case returns its own
			// source directly.
			appRootURL = resolveVfsZipUrl(url);
		}
		else if (protocol.equals("bundle"))
		{
			try
			{
				URLConnection uc = url.openConnection();

				// Reflection reaches into one OSGi framework's connection class to read the
				// bundle's location and turn it into a file; any failure leaves appRoot null and
				// ends in the exception below.
				if (uc != null && "org.apache.felix.framework.URLHandlersBundleURLConnection".equals(uc.getClass().getName()))
				{
					Field tmf = uc.getClass().getDeclaredField("m_targetModule");
					tmf.setAccessible(true);
					Object tm = tmf.get(uc);
					Method gb = tm.getClass().getDeclaredMethod("getBundle");
					gb.setAccessible(true);
					Object b = gb.invoke(tm);

					Method gloc = b.getClass().getMethod("getLocation");
					gloc.setAccessible(true);
					String locf = (String) gloc.invoke(b);
					appRoot = ResourceUtil.getFileFromURL(locf);
				}
			}
			catch (Throwable t)
			{

			}
		}

		if (appRoot == null && appRootURL == null)
		{
			throw new RuntimeException("Unable to parse protocol of the url");
		}
		if (appRoot != null && appRoot.getName().equals("_wl_cls_gen.jar"))
		{
			log.log(appRoot + " is a weblogic special thing, transforming it");
			// Three parents up from the jar: for R/A/B/_wl_cls_gen.jar the result is R.
			appRoot = appRoot.getParentFile().getParentFile().getParentFile();
		}
		if (appRoot != null)
		{
			log.log("appRoot: " + appRoot);
			return AppSourceFactory.fromFile(appRoot);
		}
		else
		{
			log.log("appRootURL: " + appRootURL);
			return AppSourceFactory.fromUrl(appRootURL);
		}		
	}

	private static URL resolveBundleUrl(URL url)
	{
		// This applies only to bundle-type protocols on two known OSGi connection classes, whose
		// non-public getLocalURL is called reflectively. Every other case, including a reflection
		// failure, returns the URL unchanged.
		if (url.getProtocol().startsWith("bundle"))
		{
			try
			{
				URLConnection uc = url.openConnection();
				
				if (uc != null && "org.apache.felix.framework.URLHandlersBundleURLConnection".equals(uc.getClass().getName()))
				{
					Method gm = uc.getClass().getDeclaredMethod("getLocalURL");
					gm.setAccessible(true);
					
					URL localURL = (URL) gm.invoke(uc);
					return localURL;
				}
				else if (uc != null && "org.eclipse.osgi.framework.internal.core.BundleURLConnection".equals(uc.getClass().getName())) {
					Method gm = uc.getClass().getDeclaredMethod("getLocalURL");
					gm.setAccessible(true);

					URL localURL = (URL) gm.invoke(uc);
					return localURL;
				}
			}
			catch (Throwable th)
			{
				// Not usable bundle.
			}
		}
		return url;
	}

	private static File getJarFile(URL url) throws URISyntaxException
	{
		return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
	}

	private static File getFileFromUrl(URL url) throws Exception
	{
		return appRootOf(ResourceUtils.getFile(url));
	}

	/**
	 * Takes the rebel-remote.xml file: /srv/app/WEB-INF/classes/rebel-remote.xml gives /srv/app,
	 * while /srv/lib/rebel-remote.xml gives /srv/lib.
	 */
	private static File appRootOf(File appRoot)
	{
		File parent = appRoot.getParentFile();

		if (parent.getName().equals("classes") && parent.getParentFile().getName().equals("WEB-INF"))
		{
			return parent.getParentFile().getParentFile();
		}
		else
		{
			return parent;
		}
	}

	private static URL resolveVfsZipUrl(URL url) throws Exception
	{
		// Example: vfszip:/d/app.war/WEB-INF/classes/rebel-remote.xml first becomes
		// .../WEB-INF/classes, which then loses two more segments to leave vfszip:/d/app.war.
		String parentPath = parentPath(url.toString());
		if (parentPath.endsWith("WEB-INF/classes"))
		{
			parentPath = parentPath(parentPath(parentPath));
		}
		return new URL(parentPath);
	}

	/**
	 * Called from RemotingAppImpl.destroy; a missing entry is only logged.
	 */
	public static synchronized void removeContext(String remotingId)
	{
		RemotingContext ctx = (RemotingContext) contextCache.remove(remotingId);
		if (ctx != null)
		{
			log.log("Removed cached RemotingContext for " + remotingId);
		}
		else
		{
			log.log("Error: expected to find a cached RemotingContext for " + remotingId);
		}
	}

	private static String parentPath(String path)
	{
		// A trailing slash is dropped before cutting at the last one: a/b/ gives a, a/b gives a,
		// and a string with no slash gives null.
		if (path.endsWith("/"))
		{
			path = path.substring(0, path.length() - 1);
		}
		final int index = path.lastIndexOf('/');
		if (index == -1)
		{
			return null;
		}
		return path.substring(0, index);
	}

	private static AppSource createVfsSource(URL url) throws Exception
	{
		log.log("Creating appSource from VFS url");
		final Object o = url.getContent();
		VfsContent vfsRoot = new VfsContent(o).getParent();
		// The VFS parent of the resource is the app root unless it is named classes, in which case
		// two more levels are climbed, matching the WEB-INF/classes handling for files.
		if (vfsRoot.getName().equals("classes"))
		{
			vfsRoot = vfsRoot.getParent().getParent();
		}
		return new VfsAppSource(vfsRoot);
	}
}
