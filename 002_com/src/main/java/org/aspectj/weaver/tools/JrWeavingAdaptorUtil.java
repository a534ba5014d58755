/*
 * Hooks into an AspectJ WeavingAdaptor so that classes it generates while weaving are defined as
 * reloadable classes in the target loader through IntegrationFactory, and so that a removed class
 * is dropped from the adaptor's caches. fix replaces the adaptor's generatedClassHandler with a
 * dynamic proxy backed by GeneratedClassHandlerWrapper, which records every generated class name;
 * removeClass uses that wrapper's record of generated names. Two per-thread values guard against
 * re-entry: a flag raised while a handler proxy is built, and the name of the class currently
 * being removed. Static initialization first builds a throwaway proxy so the proxy class exists
 * before fix runs.
 */
package org.aspectj.weaver.tools;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.aspectj.weaver.ReferenceType;
import org.aspectj.weaver.UnresolvedType;
import org.aspectj.weaver.World;
import org.aspectj.weaver.bcel.BcelObjectType;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class JrWeavingAdaptorUtil {

	private static final Logger log = LoggerFactory.getLogger("AspectJ");

    /**
     * Checked for null in removeClass; when it is null, woven state is never evicted.
     */
    private static final Field JAVA_CLASS_FIELD = ReflectionUtil.getDeclaredField(BcelObjectType.class, "javaClass");
	
    /**
     * Per-thread flag, true only while a handler proxy is being built; fix returns null for any
     * call made on this thread during that window.
     */
    private static ThreadLocal<Boolean> generatingClassHandler = new ThreadLocal<Boolean>() {
    	protected Boolean initialValue() {
    		return false;
    	};
    };

    private static final Class<?>[] PROXY_INTERFACES = new Class<?>[] { GeneratedClassHandler.class };

	// refer to the same classloader than what's used to preinitialize the proxy class below
	private static final ClassLoader proxyClassLoader = GeneratedClassHandler.class.getClassLoader() == null 
			? MiscUtil.getSystemClassLoader() : GeneratedClassHandler.class.getClassLoader();
	
	static {
		// Static initializers run in textual order, so this must stay below proxyClassLoader and
		// PROXY_INTERFACES, or it would see them still null.
		preInitializeProxyClass();
	}

	private static ThreadLocal<String> classBeingRemoved = new ThreadLocal<String>();
	
	// empty on purpose: calling it forces the static initialization of this class
    public static void runClassInitializationEagerly() {}
    
	/**
	 * Returns null only for a re-entrant call on this thread; otherwise returns the same adaptor
	 * it was given, after any handler swap.
	 */
	public static WeavingAdaptor fix(final WeavingAdaptor weavingAdaptor, final ClassLoader loader) {
		// creating the handler proxy may itself go through weaving; don't act on that recursively
		if (generatingClassHandler.get()) {
			return null;
		}
		if (!(weavingAdaptor.generatedClassHandler instanceof GeneratedClassHandlerWrapper)) {
			StopWatch sw = log.createStopWatch("AspectJ.fix");
			try {
				// Raised before the proxy is created and removed in the finally, so a failed
				// creation does not leave this thread returning null from every later fix.
				generatingClassHandler.set(true);
				try {
					weavingAdaptor.generatedClassHandler = ((GeneratedClassHandler)
							Proxy.newProxyInstance(proxyClassLoader, PROXY_INTERFACES, 
									new GeneratedClassHandlerWrapper(weavingAdaptor.generatedClassHandler, loader)));
				} finally {
					generatingClassHandler.remove();
				}
			} catch (IllegalArgumentException e) {
				// Proxy.newProxyInstance throws IllegalArgumentException when the interface is not
				// visible from proxyClassLoader; the loaders and the handler involved are logged
				// before the exception is rethrown.
				log.info("Some ClassLoader mess. Target cl was {}, cl we used {}, the context cl was {} and we proxied {}", 
						new Object[] {
						MiscUtil.identityToString(loader),
						MiscUtil.identityToString(proxyClassLoader),
						MiscUtil.identityToString(Thread.currentThread().getContextClassLoader()),
						MiscUtil.identityToString(weavingAdaptor.generatedClassHandler) });
				throw e;
			} finally {
				if (sw != null) {
					sw.stop();
				}
			}
		}
		return weavingAdaptor;
	}
	
	/**
	 * Forgets className in the adaptor's generatedClasses cache and, unless the world runs in
	 * minimal-memory mode, evicts the woven state of its type; the StopWatch times the whole call.
	 */
	public static void removeClass(WeavingAdaptor weavingAdaptor, String className) {
		// skip recursive invocations for the same class in the same thread,
		// tracked with the classBeingRemoved ThreadLocal
		if (className.equals(classBeingRemoved.get())) {
			// The new Exception only supplies a stack trace for the log; nothing is thrown.
			log.error("Skipping recursive removeClass for {}", className, new Exception());
			return;
		}
		StopWatch sw = log.createStopWatch("AspectJ.removeClass");
		try {
			classBeingRemoved.set(className);
			if (weavingAdaptor.generatedClassHandler instanceof GeneratedClassHandlerWrapper) {
				GeneratedClassHandlerWrapper gchw = (GeneratedClassHandlerWrapper) weavingAdaptor.generatedClassHandler;
				if (gchw.isGeneratedClass(className)) {
					// generated classes are left alone
					return;
				}
			}
			
			weavingAdaptor.generatedClasses.remove(className);
			
			if (weavingAdaptor.bcelWorld != null && !weavingAdaptor.bcelWorld.isRunMinimalMemory()) {
				// This is not a nice thing to do as it accesses some internals of AspectJ.
				if (JAVA_CLASS_FIELD != null) {
					evictWeavingState(weavingAdaptor.bcelWorld, className);
				}
			}
		} finally {
			// Cleared in finally, including on the early return, so later removals of the same
			// name on this thread are not skipped.
			classBeingRemoved.set(null);
			if (sw != null) {
				sw.stop();
			}
		}
	}
	
	public static void logWeaveResult(String className, byte[] original, byte[] result) {
		// A null array counts as unchanged and is logged with length -1; for example original null
		// and a 100-byte result log changed=false (-1 -> 100 bytes).
		boolean changed = result != null && original != null && !Arrays.equals(original, result);
		log.info("weaveClass {} changed={} ({} -> {} bytes)", 
				new Object[] { className, changed, original == null ? -1 : original.length, result == null ? -1 : result.length });
	}
	
	public static void logSuppressedError(String className, Throwable t) {
		log.warn("Weaving of {} failed, returning unwoven bytes", className, t);
	}
	
	private static void evictWeavingState(World world, String className) {
        // Lookup is by JVM signature, so a name such as a.B is searched as La/B;.
        ReferenceType rt = world.lookupBySignature(UnresolvedType.forName(className).getSignature());
        if (rt != null && rt.getDelegate() instanceof BcelObjectType) {
        	BcelObjectType bot = (BcelObjectType) rt.getDelegate();
			if (bot.hasBeenWoven()) {
				try {
					log.info("Evict weaving state for {}", className);
					// The javaClass field is read before evictWeavingState and written back after
					// it, so the type keeps that field's value across the eviction.
					Object o = JAVA_CLASS_FIELD.get(bot);
					bot.evictWeavingState();
					JAVA_CLASS_FIELD.set(bot, o);
				} catch (IllegalArgumentException e) {
					log.error(e);
				} catch (IllegalAccessException e) {
					log.error(e);
				}
			}
        }
	}

	/**
	 * Creates a no-op dummy proxy early, during class initialization, so that the
	 * proxy class already exists before handler proxies are created at runtime.
	 */
    private static void preInitializeProxyClass() {
    	// Raises the per-thread flag so any fix call triggered while the dummy proxy is made
    	// returns null; finally resets it to false.
    	generatingClassHandler.set(true);
    	try {
	    	InvocationHandler noopInvocationHandler = new InvocationHandler() {				
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					//noop
					return null;
				}
			};
			// The returned proxy is discarded; only the side effect of creating the proxy class in
			// proxyClassLoader matters.
			Proxy.newProxyInstance(proxyClassLoader, PROXY_INTERFACES, noopInvocationHandler);
    	} finally {
    		generatingClassHandler.set(false);
    	}
    }
	
	public static World getWorld(WeavingAdaptor weavingAdaptor) {
		return weavingAdaptor.bcelWorld;
	}

	/**
	 * Invocation handler behind the proxy that fix installs: every call defines the generated
	 * class in the target loader, falling back to the original handler.
	 */
	private static class GeneratedClassHandlerWrapper implements InvocationHandler {
		
		private final GeneratedClassHandler delegate;
		
		/**
		 * generatedClasses holds every name seen by invoke; definedClasses holds those already
		 * passed to the delegate, so the delegate is called for a name only the first time.
		 */
		private final Collection<String> generatedClasses = Collections.synchronizedSet(new HashSet<String>());
		private final Collection<String> definedClasses = Collections.synchronizedSet(new HashSet<String>());

		// weak, so the wrapper does not keep the target class loader alive
		private final WeakReference<ClassLoader> loaderRef;
		
		public GeneratedClassHandlerWrapper(GeneratedClassHandler delegate, ClassLoader loader) {
			this.delegate = delegate;
			this.loaderRef = new WeakReference<ClassLoader>(loader);
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Treats the first argument as the class name and the last as the class bytes.
			String name = (String) args[0];
			byte[] newBytes = (byte[]) args[args.length - 1];
			// Recorded before any definition is tried, so the name counts as generated even if
			// defining it fails.
			generatedClasses.add(name);
			
			ClassLoader cl = loaderRef.get();
			
			// Falls back to the delegate when the loader has been collected or
			// defineReloadableClass returns null.
			if (cl != null) {
				Class<?> result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, newBytes, null);
				if (result != null) {
					return null;
				}
			}
			
			if (!definedClasses.contains(name)) {
				// The delegate's return value is ignored; invoke always returns null.
				method.invoke(delegate, args);
				definedClasses.add(name);
			}
			
			return null;
		}
		
		/**
		 * True for any name that has passed through invoke on this wrapper, whether it was defined
		 * here or by the delegate.
		 */
		public boolean isGeneratedClass(String name) {
			return generatedClasses.contains(name);
		}
	}
	
}
