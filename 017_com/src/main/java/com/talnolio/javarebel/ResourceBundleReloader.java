/*
 * Tracks resource bundles so that edited ones can be reloaded. Property bundles backed by a file
 * URL are mapped to a WatchedResource: needsUpdate asks it whether the file changed, and
 * loadProperties rereads the file. ListResourceBundle instances of reloadable classes are kept in
 * a weak map that BundleClassListener walks on reload. That listener is registered at class
 * initialization only if a contents field was found.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ResourceBundleReloader {

	private static final RebelLogger log = RebelLogger.getInstance("Core");

	/**
	 * Weak keys let a bundle and its watcher be collected together, and access is synchronized.
	 */
	private static final Map watchedBundles = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Used as a set: only its key set is read, by BundleClassListener.
	 */
	private static final Map reloadableBundles = Collections.synchronizedMap(new WeakIdentityHashMap());
	private static final Reloader reloader = ReloaderFactory.getInstance();
	private static final Field bundleField = findBundleField();

	static {
		if(bundleField != null){
			reloader.addClassReloadListener(new BundleClassListener());
		}
	}

	private static Field findBundleField() {
		// Tries the field named lookup first, then table, and yields null if neither is found.
		Field result = findField(ListResourceBundle.class, "lookup");
		if( result == null ){
			result = findField(ListResourceBundle.class, "table");
		}
		return result;
	}

	private static Field findField(Class clazz, String name){
		Field result = null;
		try {
			result = clazz.getDeclaredField(name);
			result.setAccessible(true);
		}
		catch(NoSuchFieldException e){
			// ignore silently
		}
		catch(SecurityException se){
			// ignore silently
		}
		return result;
	}

	/**
	 * Attach to a resource bundle being constructed by <code>java.util.ResourceBundle</code> or
	 * <code>java.util.PropertyResourceBundle</code>.
	 *
	 * @param prb the property resource bundle being constructed.
	 */
	public static void attach(PropertyResourceBundle prb) {
		if( !RebelEnvironment.isRestartRequested() ){
			return;
		}
		// Watching needs a context set around the instrumented constructor call. Without one, the
		// bundle is left unwatched.
		BundleContext ctx = BundleContext.current();
		if( ctx == null ) {
		  return;
		}
		ClassLoader loader = ctx.getClassLoader();
		if(ConfigurationFactory.getInstance().isClassLoaderExcluded(loader)){
			return;
		}

		URL propURL  = loader.getResource(ctx.getBundleName());
		// Only resources found through the context's loader at a file URL are watched. Others
		// never enter watchedBundles, so needsUpdate reports false for them.
		if (propURL != null && ResourceUtils.isFileURL(propURL)) {
			if (log.isInfoEnabled()) {
				log.info("Watching bundle "+ctx.getBundleName()+" at "+RebelJarUtil.identityToString(loader));
			}
			watchedBundles.put(prb, new WatchedResource(ResourceUtil.asResource(propURL)));
		}

	}

	public static void attach(ListResourceBundle lrb) {
		Class c = lrb.getClass();

		// Only instances of classes the reloader treats as reloadable are recorded, so the
		// listener clears just those.
		if (reloader.isReloadableClass(c)){
			reloadableBundles.put(lrb, null); // FIXME - the null value should maybe be refactored to something
			reloader.reinitOnReload(c);
		}
	}

	public static void checkAndReload(ListResourceBundle lrb){
		reloader.checkAndReload(lrb.getClass()); // the check is internal to java rebel
	}

	public static boolean needsUpdate(PropertyResourceBundle prb) {
		try {
			WatchedResource wr = (WatchedResource) watchedBundles.get(prb);
			if( wr == null ){
				return false;
			}
			else {
				return WatchedResource.hasChanged(wr);
			}
		}
		catch(Exception e){
			// Any failure while checking is logged and treated as unchanged.
			log.error(null,e);
			return false;
		}
	}

	public static Map loadMap(PropertyResourceBundle prb) {
		// Copies the properties into a new HashMap, so an unwatched bundle gives an empty map.
		return new HashMap(loadProperties(prb));
	}


	public static Properties loadProperties(PropertyResourceBundle prb) {
		Properties result = null;

		WatchedResource wr = (WatchedResource) watchedBundles.get(prb);
		if (wr != null) {
			result = WatchedResource.getProperties(wr);
		}
		// Falls back to empty Properties when the bundle is unwatched or the reread failed.
		return result != null ? result : new Properties();
	}


	public static Properties reloadBundle(Resource resource) {
		// Returns null for a missing resource or for any read failure, after logging it.
		if (resource == null){
			return null;
		}

		try {
			Properties result = readProperties(resource.toURL());
			log.infoEcho("Reloaded bundle "+resource);
			return result;
		}
		catch(RuntimeException e){
			log.errorEcho("Failed to reload bundle "+resource,e);
		}
		catch(Exception e){
			log.errorEcho("Failed to reload bundle "+resource,e);
		}
		return null;
	}

	private static Properties readProperties(URL propURL) throws IOException{
		if( propURL == null ){
			return null;
		}
		InputStream urlIS = null;
		try{
			// The stream is opened inside doPrivileged. Since openStream only throws IOException,
			// the wrapped exception is cast back to that type.
			urlIS = AccessController.doPrivileged((java.security.PrivilegedExceptionAction<InputStream>) propURL::openStream);
		}
		catch(PrivilegedActionException e){
			throw (IOException) (e.getException());
		}
		if (urlIS != null) {
			InputStream is = new BufferedInputStream(urlIS);
			try {
				Properties p = new Properties();
				p.load(is);
				return p;
			}
			finally {
				// The stream is closed even when load throws, and that exception then propagates
				// to reloadBundle.
				is.close();
			}
		}
		return null;
	}

	static Map getReloadableBundles() {
		return reloadableBundles;
	}

	static Field getBundleField() {
		return bundleField;
	}

	static Reloader getReloader(){
		return reloader;
	}

}
