/*
 * Wraps a WeavingAdaptor's generated-class handler in a proxy so that classes produced during
 * weaving are defined through JRebel as reloadable classes, and lets a class be dropped from the
 * adaptor's state again. fix installs the proxy once; the wrapper records every class name it
 * handles. removeClass asks that wrapper and leaves generated classes alone; for other names it
 * removes them from generatedClasses and, when possible, evicts their woven state from the BCEL
 * world.
 */
package org.aspectj.weaver.tools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.aspectj.weaver.ReferenceType;
import org.aspectj.weaver.ResolvedType;
import org.aspectj.weaver.World;
import org.aspectj.weaver.bcel.BcelObjectType;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/*
 * Helpers to interact with internal WeavingAdaptor state.
 */
public class WeavingAdaptorUtil {
	private static final Logger log = LoggerFactory.getLogger("AspectJ");
	/**
	 * Null when the field is missing or cannot be made accessible; removeClass then skips eviction
	 * entirely.
	 */
	private static final Field JAVA_CLASS_FIELD = getField(BcelObjectType.class, "javaClass");

	/**
	 * Wrap GeneratedClassHandler so that classes are created as JRebel reloadable classes
	 * and loaded through JRebel classloading mechanism.
	 */
	public static void fix(WeavingAdaptor weavingAdaptor, ClassLoader loader) {
		// The check makes repeated calls harmless: an already wrapped handler is not wrapped a
		// second time.
		if (getWrapper(weavingAdaptor.generatedClassHandler) == null) {
			Class[] interfaces = new Class[] { GeneratedClassHandler.class };
			weavingAdaptor.generatedClassHandler = (GeneratedClassHandler) Proxy.newProxyInstance(
					loader,
					interfaces,
					new GeneratedClassHandlerWrapper(weavingAdaptor.generatedClassHandler, loader)
			);
		}
	}

	public static void removeClass(WeavingAdaptor weavingAdaptor, String className) {
		GeneratedClassHandlerWrapper gchw = getWrapper(weavingAdaptor.generatedClassHandler);
		if (gchw != null) {
			// Classes the wrapper produced itself are left untouched, so the method returns before
			// changing any state.
			if (gchw.isGeneratedClass(className)) {
				return;
			}
		}
		weavingAdaptor.generatedClasses.remove(className);

		// Eviction needs a world, full-memory mode and the reflected field; if any of these is
		// missing, only the generatedClasses entry is removed.
		if (weavingAdaptor.bcelWorld != null && !weavingAdaptor.bcelWorld.isRunMinimalMemory() && JAVA_CLASS_FIELD != null) {
			evictWeavingState(weavingAdaptor.bcelWorld, className);
		}
	}

	/**
	 * Returns the wrapper behind a proxied handler, or null if the handler is not wrapped.
	 */
	private static GeneratedClassHandlerWrapper getWrapper(GeneratedClassHandler handler) {
		if (handler != null && Proxy.isProxyClass(handler.getClass())) {
			InvocationHandler ih = Proxy.getInvocationHandler(handler);
			if (ih instanceof GeneratedClassHandlerWrapper) {
				return (GeneratedClassHandlerWrapper) ih;
			}
		}
		return null;
	}

	private static void evictWeavingState(World world, String className) {
		ResolvedType t = world.resolve(className);
		if (t instanceof ReferenceType) {
			ReferenceType rt = (ReferenceType) t;
			if (rt.getDelegate() instanceof BcelObjectType) {
				BcelObjectType bot = (BcelObjectType) rt.getDelegate();
				if (bot.hasBeenWoven()) {
					try {
						// keep javaClass across the eviction
						Object o = JAVA_CLASS_FIELD.get(bot);
						// The field is read before eviction and written back afterwards, so it
						// holds its prior value whatever eviction does to it.
						bot.evictWeavingState();
						JAVA_CLASS_FIELD.set(bot, o);
					}
					catch (IllegalArgumentException e) {
						log.error(e);
					}
					catch (IllegalAccessException e) {
						log.error(e);
					}
				}
			}
		}
	}

	public static World getWorld(WeavingAdaptor weavingAdaptor) {
		return weavingAdaptor.bcelWorld;
	}

	private static class GeneratedClassHandlerWrapper implements InvocationHandler {
		private final GeneratedClassHandler delegate;
		private final Collection<String> generatedClasses = Collections.synchronizedSet(new HashSet<String>());
		private final Collection<String> definedClasses = Collections.synchronizedSet(new HashSet<String>());
		/**
		 * A weak reference, so the wrapper does not keep the class loader from being collected.
		 */
		private final WeakReference<ClassLoader> loaderRef;

		public GeneratedClassHandlerWrapper(GeneratedClassHandler delegate, ClassLoader loader) {
			this.delegate = delegate;
			this.loaderRef = new WeakReference<ClassLoader>(loader);
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Every proxied call is assumed to carry the class name first and the class bytes
			// last.
			String name = (String) args[0];
			byte[] newBytes = (byte[]) args[args.length - 1];
			// Recorded before defining, so removeClass skips this name even if definition fails.
			generatedClasses.add(name);
			ClassLoader cl = loaderRef.get();
			if (cl != null) {
				Class<?> result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, newBytes, null);
				if (result != null) return null;
			}
			// When the loader is gone or JRebel returns null, the call falls back to the original
			// handler, but for each name at most once.
			if (!definedClasses.contains(name)) {
				method.invoke(delegate, args);
				definedClasses.add(name);
			}
			return null;
		}

		public boolean isGeneratedClass(String name) {
			return generatedClasses.contains(name);
		}

	}

	/**
	 * Returns null instead of throwing, so a missing field disables eviction rather than class
	 * loading.
	 */
	private static Field getField(Class<?> clazz, String name) {
		try {
			Field f = clazz.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		catch (SecurityException e) {}
		catch (NoSuchFieldException e) {}
		return null;
	}

}
