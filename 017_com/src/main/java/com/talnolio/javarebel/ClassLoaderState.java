/*
 * Per-loader reloading state that instruments class bytes as the loader defines them and registers
 * a ManagedClass for each instrumented name. It later uses those entries to check for changes,
 * reload, redefine from new bytes and dump. processReloadableClass is the only place that fills
 * managedClasses, so every lookup, reload and define method here finds only classes that went
 * through it. The loader is held weakly, and its monitor guards the bulk passes over the map.
 * After destroy, reloadIfModified, setReloadCheckListener2 and defineClassFromBytes stop acting,
 * and rename records keep original and renamed names mappable both ways.
 */
package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Resource;

/**
 * A rebel runtime associated with a single class loader.
 * This is the core class for dealing with reloading in a particular
 * class loader. Contains:
 * 1) factory to deliver ManagedClass instances for classes in the classloader
 * 2) mapping from binary class names to instances
 */
public class ClassLoaderState implements RebelRuntimeApi, ClassNameMapper {
	public static final RebelRuntimeException NO_SUCH_METHOD = new RebelRuntimeException();

	/**
	 * Instrumented classes keyed by ConstantPoolStats.toKey of the name; every access goes through
	 * getClassManager or processReloadableClass, so keys are always formed the same way. The
	 * synchronized map makes a single get or put atomic, while the iterations below run under the
	 * loader's monitor.
	 */
	private final Map managedClasses = Collections.synchronizedMap(new HashMap()); // <String,ManagedClass>
	/**
	 * Kept together with renamedToOriginal so either name translates with one lookup; recordRename
	 * writes both.
	 */
	private final Map originalToRenamed = Collections.synchronizedMap(new HashMap()); // <String,String>
	private final Map renamedToOriginal = Collections.synchronizedMap(new HashMap()); // <String,String>

	private final LoaderResources resourceSource;
	private final String locatorClassName;
	/**
	 * Weak, so this state does not keep the loader reachable; once it is collected getClassLoader
	 * returns null and isDestroyed reports true.
	 */
	private final WeakReference loaderRef;

	/**
	 * Computed once at construction, so destroy can still log a name after the loader is gone.
	 */
	private final String identity;
	/**
	 * Holds a single AllPermission and backs the protection domains this class builds when none is
	 * supplied.
	 */
	public static final PermissionCollection allPermissions;
	static {
		AllPermission perm = new AllPermission();
		allPermissions = perm.newPermissionCollection();
		allPermissions.add(perm);
	}
	/**
	 * Volatile so a destroy on one thread is seen by isDestroyed checks on others.
	 */
	private volatile boolean destroyed = false;

	/**
	 * Construct a new runtime for the given class loader.
	 */
	public ClassLoaderState(ClassLoader loader, ClassResourceSource source) {
		// Built from this instance's hashCode, so distinct states normally get distinct locator
		// names.
		locatorClassName = "com/talnolio/javarebel/gen/RebelLocator$$" + hashCode();
		loaderRef = new WeakReference(loader);
		identity = Diagnostics.identityToString(loader);

		if (LogSettings.isEnabled()) {
			LogSettings.log("Rebel runtime under '" + getIdentity() + "' created.");
		}

		resourceSource = new LoaderResources(this, source);
	}

	public boolean isManaged(Class clazz) {
		return findClassInfo(clazz) != null;
	}
	
	public boolean isManagedName(String className) {
		return findClassInfoByName(className) != null;
	}

	/**
	 * The name is converted to slash form here and back to dots in findClassInfoByName, so "a.B"
	 * and "a/B" both reach the same key.
	 */
	public ClassInfo findClassInfo(Class clazz) {
		return findClassInfoByName(clazz.getName().replace('.', '/'));
	}

	public ClassInfo findClassInfoByName(String className) {
		ManagedClass matchingClass = getClassManager(className.replace('/', '.'));
		return matchingClass != null ? matchingClass.getClassInfo() : null;
	}

	public String getIdentity() {
		return identity;
	}

	public ClassLoader getClassLoader() {
		return (ClassLoader) loaderRef.get();
	}

	public LoaderResources getResourceSource() {
		return resourceSource;
	}

	/**
	 * A managed class answers from its current resource, which checkResourceUpdates or
	 * defineClassFromBytes may have replaced; other names fall back to the loader's source lookup.
	 */
	public Resource getResource(String name) {
		ManagedClass clazz = getClassManager(name);
		if (clazz != null) {
			return clazz.getResource();
		} else {
			return findSourceResource(name);
		}
	}

	public Resource findSourceResource(String name) {
		return resourceSource.findClassResource(name);
	}

	/**
	 * Returns null for any name that was never instrumented.
	 */
	public ManagedClass getClassManager(String className) {
		return (ManagedClass) managedClasses.get(ConstantPoolStats.toKey(className));
	}

	public boolean reloadIfModifiedClass(Class clazz) {
		return reloadIfModified(clazz.getName());
	}

	/**
	 * Unknown names and a destroyed state give false; for a managed class, checkModified decides,
	 * and true triggers reloadClass with the same name.
	 */
	public boolean reloadIfModified(String className) {
		if (isDestroyed()) {
			return false;
		}
		ManagedClass clazz = getClassManager(className);
		if (clazz != null && clazz.checkModified()) {
			reloadClass(className);
			return true;
		}
		return false;
	}

	public void setReloadCheckListenerForClass(Class clazz, ReloadCheckListener listener) {
		setReloadCheckListener2(clazz.getName(), listener);
	}

	public void setReloadCheckListener2(String className, ReloadCheckListener listener) {
		if (!isDestroyed()) {
			ManagedClass mc = getClassManager(className);
			if (mc != null) {
				mc.setReloadCheckListener(listener);
			}
		}
	}

	/**
	 * Callers must pass a managed name; reloadIfModified and defineClassFromBytes only get here
	 * once a manager exists.
	 */
	public void reloadClass(String className) {
		getClassManager(className).reloadClass();
	}

	/**
	 * Load a class from a resource.
	 */
	public Class defineClassFromResource(String className, Resource classFile, ProtectionDomain protectionDomain) throws ClassNotFoundException {
		ProfileTimer pt = ProfileTimer.start2("loadProxy");
		try {
			byte[] bytes = classFile.getBytes();
			// With no domain supplied, one is built from the resource URL with no certificates and
			// all permissions.
			if (protectionDomain == null) {
				protectionDomain = new ProtectionDomain(new CodeSource(classFile.toURL(), (Certificate[]) null), allPermissions);
			}
			Class cls = BytecodeHelper2.defineClassInRebelLoader(getClassLoader(), className, bytes, protectionDomain);
			// Load listeners are fired only after a successful definition on this path.
			SDKReloaderImpl.fireLoadListeners(cls);
			return cls;
		} finally {
			if (pt != null) {
				pt.stop();
			}
		}
	}

	/**
	 * Load a class that might be renamed at the moment.
	 */
	public Class defineRenamedClass(String className, Resource classFile) throws ClassNotFoundException {
		ProfileTimer pt = ProfileTimer.start2("loadRenamed");
		try {
			byte[] bytes = classFile.getBytes();
			ProtectionDomain protectionDomain = new ProtectionDomain(new CodeSource(classFile.toURL(), (Certificate[]) null), ClassLoaderState.allPermissions);
			// Bytes are transformed with this state as context before definition; unlike
			// defineClassFromResource, the domain is always the all-permission one and no load
			// listeners are fired.
			bytes = BytecodeHelper2.transformClassWithLoader(getClassLoader(), bytes, new TransformerWrapper(this));
			return BytecodeHelper2.defineClassInRebelLoader(getClassLoader(), className, bytes, protectionDomain);
		} finally {
			if (pt != null) {
				pt.stop();
			}
		}
	}

	public Class loadReloadableClass(String className) throws ClassNotFoundException {
		ProfileTimer pt = ProfileTimer.start2("loadReloadableClass");
		// Set only once a resolution exists, so the finally block fires pending reload listeners
		// just for names that resolved and carry the method marker, even if load then threw.
		boolean wasEverLoaded = false;
		try {
			if (LogSettings.isTraceEnabled()) {
				LogSettings.trace(getIdentity() + " searching for class '" + className + "'.");
			}

			ClassResolution resolution = ClassResolver.resolve(this, className);
			if (resolution != null) {
				wasEverLoaded = true;
				return resolution.load(this);
			}

			if (LogSettings.isTraceEnabled()) {
				LogSettings.trace("Class '" + className + "' not found in classloader '" + getIdentity() + "'.");
			}
			// A missing resolution is reported as null rather than as an exception.
			return null;

		} catch (ClassNotFoundException e) {
			if (LogSettings.isTraceEnabled()) {
				LogSettings.trace("Class '" + className + "' not found in classloader '" + getIdentity() + "'.");
			}
			throw e;
		} catch (RebelClassNotFoundError e) {
			throw e;
		} catch (NoClassDefFoundError e) {
			throw e;
		} catch (LinkageError e) {
			LogSettings.error(e);
			throw e;
		} catch (RebelLoadException e) {
			// The cause, if any, must be a ClassNotFoundException and is logged and rethrown; with
			// no cause a new one carries the message.
			ClassNotFoundException cnfe = (ClassNotFoundException) e.getCause();
			if (cnfe == null) {
				throw new ClassNotFoundException(e.getMessage());
			} else {
				LogSettings.error(cnfe);
				throw cnfe;
			}
		} catch (Throwable e) {
			throw Diagnostics.logAndRethrow(e);
		} finally {
			if (pt != null) {
				pt.stop();
			}
			if (wasEverLoaded && VersionedNames.hasMethodMarker(className)) {
				SDKReloaderImpl.firePendingReloadListeners();
			}
		}
	}
	
	/**
	 * Takes raw class bytes and returns them unchanged when this loader has no resource for the
	 * class or instrumentation gives up; otherwise it returns the transformed bytes and registers
	 * a ManagedClass as a side effect.
	 */
	public byte[] processReloadableClass(String className, byte[] bytes) {
		ProfileTimer pt = ProfileTimer.start2("processReloadableClass");
		try {
			Resource resourceObj = null;
			try {
				// A RebelLoadException here is treated like a missing resource, so the class
				// passes through uninstrumented.
				resourceObj = getResource(className);
			} catch (RebelLoadException e) {
			}
	
			if (resourceObj == null) {
				return bytes;
			}
	
			// Counts the original size of every class that reaches instrumentation, including ones
			// that later give up.
			ProfileTimer.instrumentedOriginalMemory += bytes.length;
	
			TransformerContext context = new TransformerContext(this, null);
	
			ProfileTimer pt2 = ProfileTimer.start2("transformProxyClass");
	
			byte[] transformedBytes;
			// Stays false unless ol reports both isClassRedefinitionEnabled and isReloadTriggered;
			// then it is true outright when isAllowRedefineOnInit holds, else only if
			// ReloadDependencyChecker finds a reloaded dependency.
			boolean pendingRedefine = false;
			try {
				if (ol.isClassRedefinitionEnabled() && ol.isReloadTriggered()) {
					if (ol.isAllowRedefineOnInit()) {
						pendingRedefine = true;
					} else {
						pendingRedefine = ReloadDependencyChecker.hasReloadedDependency(className, bytes, context);
					}
				}
	
				ClassTransformerBuilder builder = new ClassTransformerBuilder(this, className, context);
				transformedBytes = BytecodeHelper2.transformClass(bytes, builder, className, getClassLoader());
	
				// -1 marks no cached constant pool; it is replaced by the ConstantPoolCache result
				// only when redefinition is enabled.
				int hash = -1;
				if (ol.isClassRedefinitionEnabled()) {
					hash = ConstantPoolCache.put(BytecodeHelper2.trimClassBytes(transformedBytes));
				}
				ManagedClass classManager = new ManagedClass(this, className, resourceObj, context.delegate, hash, pendingRedefine);
				// Registered before the accessor interface is defined, so getClassManager already
				// finds it during that step.
				managedClasses.put(ConstantPoolStats.toKey(className), classManager);
	
				// Accessor interfaces are made only when redefinition is off, and never for
				// package-info.
				if (!ol.isClassRedefinitionEnabled() && !className.endsWith("package-info")) {
					classManager.defineAccessorInterfaceClass();
				}
			} catch (ClassMismatchException e) {
				LogSettings.log(getIdentity() + " skipped instrumenting " + "class '" + className + "' (wrong name: " + e.getActualName() + ")");
				return bytes; // give up
			} catch (RebelLoadException e) {
				ClassNotFoundException cnfe = (ClassNotFoundException) e.getCause();
				LogSettings.log(getIdentity() + " skipped instrumenting " + "class '" + className + "' (class not found: " + (cnfe != null ? cnfe.getMessage() : "") + ")");
				LogSettings.error(e);
				return bytes; // give up
			} catch (ClassLinkingException e) {
				NoClassDefFoundError ncdfe = (NoClassDefFoundError) e.getCause();
				LogSettings.log(getIdentity() + " skipped instrumenting " + "class '" + className + "' (class not found: " + (ncdfe != null ? ncdfe.getMessage() : "") + ")");
				LogSettings.error(e);
				return bytes; // give up
			} finally {
				if (pt2 != null) {
					pt2.stop();
				}
			}
	
			if (LogSettings.isEnabled()) {
				LogSettings.log(getIdentity() + " instrumented class '" + className + "' from '" + resourceObj + "'.");
				if (LogSettings.isTraceEnabled() && context.delegate != null) {
					LogSettings.trace(context.delegate.describe().toString());
				}
			}
			return transformedBytes;
		} finally {
			if (pt != null) {
				pt.stop();
			}
		}
	}

	/**
	 * Define a class from the given bytes.
	 */
	public Class defineClassFromBytes(String className, byte[] bytes, ProtectionDomain pd) {
		// Returns null once destroyed.
		if (isDestroyed()) {
			return null;
		}
		// The loader's monitor is held while choosing between a first definition and a resource
		// replacement.
		synchronized (getClassLoader()) {
			// construct notional resource for the bytes
			Resource resourceObj = resourceSource.createResource(className, bytes);

			LogSettings.log(getIdentity() + " defined class '" + className + "'");

			if (MonitorLock.isActive()) {
				LogSettings.error(new IllegalStateException("Reflection monitor is active"));
			}

			try {
				ManagedClass classManager = getClassManager(className);
				if (classManager == null) {
					// A first definition returns the new class here, so the reload after the block
					// never runs for it.
					return defineClassFromResource(className, resourceObj, pd);
				} else {
					// An existing BytecodeResource is kept; any other resource is replaced by the
					// one built from the new bytes.
					if (!(classManager.getResource() instanceof BytecodeResource)) {
						classManager.setClassResource(resourceObj);
						LogSettings.log(getIdentity() + " changed class resource for class '" + className + "'");
					}
				}
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Could not (re)define class '" + className + "'", e);
			}
		}
		// Reload runs after the monitor is released, and the result is whatever class the manager
		// reports as loaded afterwards.
		reloadClass(className);
		return getClassManager(className).getClassInfo().getLoadedClass();
	}

	/**
	 * Re-scan the classpath and tell which managed classes have been removed
	 * or changed.
	 */
	public void checkResourceUpdates() {
		synchronized (getClassLoader()) {
			Collection collection = managedClasses.values();
			for (Iterator i = collection.iterator(); i.hasNext(); ) {
				ManagedClass mc = (ManagedClass) i.next();
				String className = mc.getClassInfo().getDescriptor().getClassName();
				Resource origResource = mc.getResource();
				// Each class is looked up afresh: no resource is only reported and the manager
				// stays, while a later lastModified replaces the old resource; old 1000 and new
				// 1500 gives "updated", equal times do nothing.
				Resource resource = resourceSource.getResource2(className);

				if (resource == null) { // class was removed
					LogSettings.echoPrefix("Class '" + className + "' was removed.");
				} else if (resource.lastModified() > origResource.lastModified()){ // class was modified
					LogSettings.echoPrefix("Class '" + className + "' was updated.");
					mc.setClassResource(resource);
				}
			}
		}
	}

	public void dump(PrintWriter out) {
		synchronized (getClassLoader()) {
			// The sorted copy orders the dump by key and avoids iterating the live map.
			TreeMap map = new TreeMap(managedClasses);
			Collection collection = map.values();
			for (Iterator i = collection.iterator(); i.hasNext(); ) {
				ManagedClass mc = (ManagedClass) i.next();
				mc.dump(out);
			}
		}
	}

	public void destroy() {
		// The flag is set first, so concurrent calls already see the state as destroyed while
		// listeners run and managers are torn down.
		destroyed = true;
		LogSettings.log("Rebel runtime '" + identity + "' destroyed.");
		SDKIntegrationImpl.runDestructionListeners(getClassLoader());
		if(LiveRebel.isEnabled()) {
			ModuleRegistry.unregister(resourceSource);
		}
		destroyAll();
	}

	/**
	 * Each manager is destroyed under the loader's monitor; entries stay in the map.
	 */
	private void destroyAll() {
		synchronized (getClassLoader()) {
			Collection collection = managedClasses.values();
			for (Iterator i = collection.iterator(); i.hasNext(); ) {
				ManagedClass mc = (ManagedClass) i.next();
				mc.destroy();
			}
		}
	}

	public boolean isDestroyed() {
		return destroyed || getClassLoader() == null;
	}

	public String getLocatorClassName() {
		return locatorClassName;
	}

	/**
	 * After recordRename("p/A", "p/A2"), toRenamedName("p/A") gives "p/A2" and
	 * toOriginalName("p/A2") gives "p/A".
	 */
	public void recordRename(String origName, String newName) {
		LogSettings.echoPrefix("Renamed class '" +  origName.replace('/', '.') + "' to '" + newName.replace('/', '.') + "' because super class or implemented interfaces were changed.");
		originalToRenamed.put(origName, newName);
		renamedToOriginal.put(newName, origName);
	}

	/**
	 * Names with no recorded rename pass through unchanged, as in toRenamedName.
	 */
	public String toOriginalName(String renamedClassName) {
		String name = (String) renamedToOriginal.get(renamedClassName);
		if (name != null) {
			return name;
		}
		return renamedClassName;
	}

	public String toRenamedName(String originalClassName) {
		String name = (String) originalToRenamed.get(originalClassName);
		if (name != null) {
			return name;
		}
		return originalClassName;
	}
}
