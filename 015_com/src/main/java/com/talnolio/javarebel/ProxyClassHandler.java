package com.talnolio.javarebel;

import java.util.List;
import java.util.Arrays;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

import com.talnolio.reload.Marker;

import sun.misc.ProxyGenerator;

/**
 * Defines JDK proxy classes as reloadable and regenerates their bytes when the interfaces they are
 * bound to change.
 */
public class ProxyClassHandler implements ClassEventListener {

	/** Our logger. */
	private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Proxy");

	/** Class integration for byte code redefinition. */
	private static final Integration integration = IntegrationFactory.getInstance();

	/** Reloader used to register dependency listeners. */
	private static final Reloader reloader = ReloaderFactory.getInstance();

	/**
	 * Marker interface that is removed from the interfaces of a regenerated proxy class.
	 */
	private static final Class<?> reloadableClass = Marker.class;

	/**
	 * A proxy class listener instance.
	 */
	private static final ClassEventListener listener = new ProxyClassHandler();

	/**
	 * Defines the proxy class as reloadable if it implements reloadable interfaces
	 * @param cl the ClassLoader to define the proxy class
	 * @param name the name of the proxy class
	 * @param b the original proxy class definition bytes
	 * @param interfaces the list of interfaces the proxy class implements
	 * @return a reloadable new class for the proxy or null
	 */
	public static Class<?> getProxyClass(ClassLoader cl, String name, byte[] b, Class<?>[] interfaces) {
		// A null result means no reloadable class was defined.
		if (!PluginConfig.isActive()) {
			return null;
		}

		if (!ReloaderUtil.existsReloadableClassHierarchy(interfaces)) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Rejected " + name + "@" + MiscUtil.identityToString(cl) + " - no reloadable interfaces: " + MiscUtil.identityToString(interfaces));
			}

			// Rejected proxies get null, the same as when reloading is disabled.
			return null;
		}

		return defineProxyClass(cl, name, b);
	}

	/**
	 * Defines a proxy class.
	 * @param cl the class loader
	 * @param name the class name
	 * @param b the class bytes
	 * @return the defined proxy class
	 */
	private static Class<?> defineProxyClass(ClassLoader cl, String name, byte[] b) {
		// Stays null on every failure path. Throwable is caught, so a failure to define is logged
		// and never reaches the code creating the proxy.
		Class<?> result = null;
		try {
			// Define the class, returns null if cl is not registered for reloadable classes
			Class<?> c = defineReloadableProxy(cl, name, b);
			if (c != null) {
				// The dependency listener is added only after a class was defined, so nothing is
				// watched for a rejected proxy.
				watchProxyClass(c);
				result = c;
			} else {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Rejected " + name + "@" + MiscUtil.identityToString(cl) + " - class loader not registered");
				}
			}
		} catch (Throwable e) {
			LOG.echo("Could not define reloadable class '" + name + "'");
			LOG.errorEcho(e);
		}

		return result;
	}

	/**
	 * Defines a reloadable proxy class.
	 * @param cl the class loader
	 * @param name the class name
	 * @param b the class bytes
	 * @return the defined proxy class
	 */
	private static Class<?> defineReloadableProxy(ClassLoader cl, String name, byte[] b) {
		return integration.defineReloadableClass(cl, name, b, null, false);
	}

	/**
	 * Binds the class and the interfaces, so that we know when these change
	 * @param proxyClass the proxy class
	 */
	private static void watchProxyClass(Class<?> proxyClass) {
		// Register the proxy class with the reloader proxy
		reloader.addDependencyReloadListener(proxyClass, proxyClass.getInterfaces(), listener);

		if (LOG.isEnabled()) {
			LOG.log("Watching proxy class " + MiscUtil.identityToString(proxyClass) + " for changes: " + MiscUtil.identityToString(proxyClass.getInterfaces()));
		}
	}

	/**
	 * This value is also the level passed to blockReloadListeners in onClassEvent, so changing it
	 * changes both.
	 */
	@Override
	public int priority() {
		return 999990;
	}

	/**
	 * Called when proxy class should be reloaded.
	 *
	 * @param changeType the type of event
	 * @param proxyClass the proxy class to reload
	 */
	@Override
	public void onClassEvent(int changeType, Class proxyClass) {
		if (LOG.isEnabled()) {
			LOG.log("Regenerating proxy class '" + proxyClass.getName() + "'");
		}

		// Block reload listeners at this priority while the proxy class is regenerated.
		ReloaderFactory.getInstance().blockReloadListeners(priority());

		byte[] newBytes;
		try {
			// Create new synthetic class
			newBytes = generateProxyBytes(proxyClass.getName(), proxyClass.getInterfaces());
		} catch (Throwable t) {
			LOG.echo("Could not regenerate proxy class '" + proxyClass.getName() + "'");
			LOG.errorEcho(t);
			// If bytes cannot be generated, the class is left as it was and no redefinition is
			// tried.
			return;
		}

		if (LOG.isEnabled()) {
			LOG.log("Redefining proxy class '" + proxyClass.getName() + "'");
		}

		try {
			// Redefine synthetic class
			integration.redefineReloadableClass(proxyClass, newBytes, false);
			// Runs only after the redefinition succeeded, so the reload check sees the new bytes.
			reloader.checkAndReload(proxyClass);
		} catch (Throwable t) {
			LOG.echo("Could not redefine proxy class '" + proxyClass.getName() + "'");
			LOG.errorEcho(t);
		}
	}

	/**
	 * @param name the name of the proxy class
	 * @param interfaces the interfaces the proxy class implements
	 * @return new byte definition to be re-defined for the proxy
	 */
	private static byte[] generateProxyBytes(String name, Class<?>[] interfaces) {
		// remove() needs a list that can be modified, so the interfaces are copied into one first.
		List<Class<?>> interfaceList = new CopiedList<Class<?>>(Arrays.asList(interfaces));
		// Drops the Marker interface so the regenerated proxy does not implement it. If Marker is
		// absent the list is left unchanged.
		interfaceList.remove(reloadableClass);
		// The bytes keep the existing class name, so they can redefine the class already loaded.
		return ProxyGenerator.generateProxyClass(name, interfaceList.toArray(new Class[0]));
	}
}
