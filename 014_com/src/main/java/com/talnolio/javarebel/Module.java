package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * One version of a {@link ReloadModuleGroup}.
 * <p>
 * To obtain this module's version of a class, use {@link Module#resolveClass(Class)}.
 * <p>
 * To obtain this module's version of an instance, use the {@link Module#lookupTarget(Reloadable, boolean, boolean)}
 * method.
 */
public final class Module
{
	/**
	 * Module without a container, with version 0.
	 */
	public static final Module root = new Module(null, 0);

	private final ReloadModuleGroup container;
	private final OriginTracker registry = new OriginTracker();
	private final int version;

	/**
	 * String appended to class names when looking up cached classes from {@link #classCache}.
	 */
	private final String versionSuffix;

	/* package */ Module(ReloadModuleGroup container, int version)
	{
		this.container = container;

		// The root has no container, so its suffix adds nothing to class names.
		this.versionSuffix = container == null ? "" : container.versionSuffix(version);
		this.version = version;
	}

	/**
	 * Returns the previous {@link Module} of this module in its {@link ReloadModuleGroup}.
	 */
	public Module getParent()
	{
		// This requires a container. On root it is null, as it is for every method that goes
		// through getContainer().
		return container.getPreviousModule(this);
	}

	/** package */ OriginTracker getRegistry()
	{
		return registry;
	}

	/**
	 * Registers a {@link Reloadable} in this module, if it is defined by this module.
	 */
	public void registerOwned(Reloadable target)
	{
		// Null targets and instances defined by other modules are ignored.
		if (target != null && ReloadRegistry.getDefiningModuleOf(target) == this)
		{
			register(target);
		}
	}

	/**
	 * Attempts to look up this module's version of the given class, first in the class cache,
	 * then via {@link #mapClass(Class)}.
	 *
	 * @param clazz The class to look up.
	 * @return The version of the class in this {@link Module}, or null if not found.
	 */
	public Class<?> resolveClass(Class<?> clazz)
	{
		String name = clazz.getName();
		String nameWithSuffix = name + versionSuffix;

		Class<?> resolvedClass = getCachedClass(nameWithSuffix);
		if (resolvedClass == null)
		{
			resolvedClass = mapClass(clazz);
		}

		return resolvedClass;
	}

	/**
	 * Looks up this module's version of the given instance and, if there is none yet,
	 * creates one from this module's version of its class.
	 */
	private Reloadable obtainTarget(Reloadable target, boolean initializeNonFinalFields)
	{
		InstanceState instanceState = target._jr$gShr();
		if (null == instanceState)
		{
			instanceState = InstanceState.create(target);
		}

		// Locking the instance's shared state means two threads asking for the same instance build
		// at most one version of it here. Java monitors are reentrant, so the nested lookups
		// further down can lock it again on the same thread.
		synchronized (instanceState)
		{
			// The lookup runs again without create inside the lock, so a version made by another
			// thread in the meantime is reused and this method is not re-entered.
			Reloadable result = lookupTarget(target, false, false);

			if (result == null)
			{
				Module definingModule = ReloadRegistry.getDefiningModuleOf(target);
				definingModule.register(target);

				Class<?> targetClass = resolveClass(target.getClass());
				boolean shouldCreateAndInit = false;

				// On this branch shouldCreateAndInit stays false, so javeleon$$updated is not
				// called. A null targetClass is passed on unchecked.
				if (target._jr$iLam())
				{
					result = InstanceCreator.createNewInstance(target, this, targetClass);
				}
				else
				{
					if (targetClass == null)
					{
						// The exception is only there to log a stack trace. The target remains
						// registered in its defining module.
						ReloadModuleGroup.log.info("target class was null when attempting creation of " + target.getClass().getName(), new Exception("target class was null"));
						return null;
					}

					// This is true when isReloaded is false for the target's own class. Together
					// with the version comparison below, it picks createInstanceWithInit over
					// createNewInstance.
					boolean wasReloaded = !GetDefiningClass.isReloaded(target.getClass());
					shouldCreateAndInit = !GetDefiningClass.isReloaded(targetClass);
					if (shouldCreateAndInit)
					{
						// Here the instance comes from a newer module than this one. It is rebuilt
						// with initialisation rather than as a plain new instance.
						if (wasReloaded && (definingModule.getVersion() > getVersion()))
						{
							result = InstanceCreator.createInstanceWithInit(target, this, initializeNonFinalFields, targetClass);
						}
						else
						{
							result = InstanceCreator.createNewInstance(target, this, targetClass);

							Module currentModule = this;
							int maxV = instanceState.getMaxModuleVersion();

							// also create the instance in the intermediate modules not yet visited
							if (maxV + 1 < getVersion())
							{
								// The walk goes from this module back toward the defining module.
								// It stops at null or at a version already covered by maxV. For
								// example, with maxV 2, this version 5 and the defining module at
								// 1, modules 4 and 3 are filled.
								while (currentModule.getParent() != definingModule)
								{
									currentModule = currentModule.getParent();
									if (currentModule == null || maxV >= currentModule.getVersion())
									{
										break;
									}

									try
									{
										currentModule.lookupTarget(target, true, true);
									}
									catch (Throwable t)
									{
										// noop
									}
								}
							}

							// Recording the highest version reached lets later calls skip the
							// modules already filled.
							instanceState.setMaxModuleVersion(Math.max(maxV, getVersion()));
						}

						definingModule.register(target);
					}
					else
					{
						result = InstanceCreator.createInstanceWithInit(target, this, initializeNonFinalFields, targetClass);
					}
				}

				if (result != null)
				{
					register(result);

					if (shouldCreateAndInit)
					{
						try
						{
							// The hook is called only for instances built without initialisation.
							// Its failures are ignored.
							result.javeleon$$updated();
						}
						catch (Throwable t)
						{
							// noop
						}
					}
				}
			}

			// Rule: any result returned must be defined by this module. Otherwise the call logs
			// and throws.
			if (result != null && ReloadRegistry.getDefiningModuleOf(result) != this)
			{
				ReloadModuleGroup.log.info(String.format("marker not in target module: Marker: %s@%08x {%s}, Result: %s@%08x {%s}, This: {%s}",
						target.getClass().getName(), target._jr$hash(), ReloadRegistry.getDefiningModuleOf(target),
						result.getClass().getName(), result._jr$hash(), ReloadRegistry.getDefiningModuleOf(result),
						this));
				throw new IllegalStateException("marker not in target module");
			}

			return result;
		}
	}

	/**
	 * Attempts to look up this module's version of the given instance.
	 * <p>
	 * If the instance is null or defined by this module, this method returns the instance itself.
	 * <p>
	 * If no version is found, a new one is created when <tt>create</tt> is true; otherwise
	 * this method returns null.
	 *
	 * @param target  The instance to look up
	 * @param create  If true, attempts to create this module's version of the instance.
	 * @param initializeNonFinalFields Passed on when a new instance is created.
	 * @return This module's version of the instance, or null if it could not be looked up.
	 */
	public Reloadable lookupTarget(Reloadable target, boolean create, boolean initializeNonFinalFields)
	{
		// Null, or an instance this module already defines, is returned unchanged and nothing is
		// created.
		if (target == null || ReloadRegistry.getDefiningModuleOf(target) == this)
			return target;

		InstanceState instanceState = target._jr$gShr();

		Reloadable result = null;

		if (instanceState != null)
		{
			Reloadable origin = instanceState.getOrigin();

			if (ReloadRegistry.getDefiningModuleOf(origin) == this)
				return origin;

			Reloadable current = instanceState.getCurrent();

			if (ReloadRegistry.getDefiningModuleOf(current) == this)
				return current;

			// The registry is searched only when the instance has moved away from its origin.
			if (origin != current)
			{
				result = registry.findOrigin(target);
			}
		}

		if (result == null && create)
		{
			result = obtainTarget(target, initializeNonFinalFields);
		}

		return result;
	}

	/**
	 * Returns the latest {@link Module} of this module's {@link ReloadModuleGroup}.
	 */
	public final Module getRootModule()
	{
		return container.getLatestModule();
	}

	/**
	 * Attempts to load a class from this module's class loader.
	 *
	 * @return The class, or null if the class loader is null.
	 * @throws ClassNotFoundException failed to load class
	 */
	public Class<?> loadClass(String name) throws ClassNotFoundException
	{
		ClassLoader loader = getContainer().getClassLoader();
		if (loader == null)
		{
			return null;
		}

		return loader.loadClass(name);
	}

	private Class<?> tryLoadClass(String name)
	{
		ClassLoader loader = getContainer().getClassLoader();
		if (loader == null)
		{
			return null;
		}

		try
		{
			// Passing false for initialize avoids running static initialisers. If that fails, the
			// loader is asked directly, and any failure yields null.
			return Class.forName(name, false, loader);
		}
		catch (Throwable e)
		{
			try
			{
				return loader.loadClass(name);
			}
			catch (Throwable t)
			{
				return null;
			}
		}
	}

	/**
	 * Attempts to load a class from this {@link Module}'s class loader.
	 *
	 * @return The class, or <tt>null</tt> if it could not be found.
	 * @throws IllegalStateException if this module's class loader is <tt>null</tt>.
	 */
	public final Class<?> loadFromLoader(String name)
	{
		ClassLoader loader = getContainer().getClassLoader();
		if (loader == null)
			throw new IllegalStateException("class loader may not be null");

		// Internal names with slashes are accepted, since they are converted to dotted binary
		// names.
		return ClassDefiner.tryLoad(loader, name.replace('/', '.'));
	}

	/**
	 * Resolve a class from another {@link Module} to a class belonging to this one.
	 */
	public final Class<?> mapClass(Class<?> clazz)
	{
		Module definingModule = ReloadRegistry.getDefiningModule(clazz);

		if (this == definingModule)
			return clazz;

		String name = mangleClassName(clazz);

		Class<?> mappedClass = loadFromLoader(name);

		if (mappedClass == null)
		{
			mappedClass = ClassBytesCache.findClass(getContainer().getClassLoader(), name);
		}

		// For an inner class, the outer class is loaded first. mappedClass stays null here, so the
		// fallback below still runs. For example, "a.B$C" loads the versioned name of "a.B", cut
		// at the first "$".
		if (mappedClass == null && MethodNameUtil.hasMagicSuffix(name) &&
			ClassLoaderRuntimeRegistry.getRuntime(definingModule.getContainer().getClassLoader()) != null)
		{
			// load the outer class of an inner class first
			String originalName = ReloadRegistry.getOriginalName(clazz);
			if (ClassHierarchyUtil.isAnonymousInner(originalName))
			{
				originalName = originalName.replace('/', '.');
				String outerClassName = mangleName(StringUtils.substringBefore(originalName, "$"));

				if (loadFromLoader(outerClassName) == null)
				{
					tryLoadClass(outerClassName);
				}
			}
		}

		if (mappedClass == null)
		{
			// use regular class loader as fallback
			try
			{
				// ClassLoader.loadClass does not accept array descriptors, but Class.forName does.
				if (name.startsWith("["))
				{
					return Class.forName(name, false, getContainer().getClassLoader());
				}

				return loadClass(name);
			}
			catch (ClassNotFoundException e)
			{
				// A missing class yields null, not an exception.
				return null;
			}
		}

		return mappedClass;
	}

	/** Cache of classes by versioned name, held by weak references. */
	private final Map<String, WeakReference<Class<?>>> classCache = CollectionUtil.synchronizedMap(new DefaultHashMap<String, WeakReference<Class<?>>>(128));

	/**
	 * Looks up a class in the cache.
	 *
	 * @param name The versioned name of the class to look up.
	 * @return The class, or <tt>null</tt> if not cached.
	 */
	public Class<?> getCachedClass(String name)
	{
		WeakReference<Class<?>> weakReference = classCache.get(name);
		// A cleared weak reference reads as a miss, so cached classes can still be unloaded.
		return weakReference != null ? weakReference.get() : null;
	}

	/**
	 * Looks up a class with a given name that is defined by the {@link java.lang.ClassLoader}
	 * associated with this {@link Module}.
	 *
	 * @param name The name of the class to look up.
	 * @return The class, or <tt>null</tt> if not found.
	 */
	public final Class<?> findDefinedClass(String name)
	{
		ClassLoader loader = getContainer().getClassLoader();
		if (loader == null)
			return null;

		Class<?> clazz = loadFromLoader(name);
		if (clazz == null)
		{
			clazz = tryLoadClass(name);

			if (clazz != null)
			{
				// Classes found through a parent or another loader are dropped. Only classes this
				// loader defines are returned.
				if (clazz.getClassLoader() != loader)
				{
					clazz = null;
				}
			}
		}

		return clazz;
	}

	/**
	 * Return true if this Module and the other module share the same container.
	 */
	public boolean sharesContainer(Module other)
	{
		return other.container == container;
	}

	/**
	 * Returns the module with this module's version in the given <tt>moduleGroup</tt>.
	 */
	@Deprecated
	public final Module migrateTo(ReloadModuleGroup moduleGroup)
	{
		if (getContainer() == moduleGroup)
			return this;
		return moduleGroup.getModuleAt(getVersion());
	}

	@Override
	public String toString()
	{
		return String.format("%s(%s)", getClass().getSimpleName(), getVersionString());
	}

	/**
	 * Associate a {@link Reloadable} instance with this module.
	 *
	 * @param target an instance created in this module
	 */
	public void register(Reloadable target)
	{
		registry.registerOrigin(target);
	}

	/** Removes a {@link Reloadable} instance from this module */
	public void unregister(Reloadable target)
	{
		registry.removeOrigin(target);
	}

	/**
	 * Caches a class under its name, unless a class with that name is already cached.
	 */
	public void cacheClass(Class<?> clazz)
	{
		// The first class cached under a name wins. Later ones are not stored.
		if (!classCache.containsKey(clazz.getName()))
		{
			classCache.put(clazz.getName(), new WeakReference<Class<?>>(clazz));
		}
	}

	/**
	 * Returns the {@link ReloadModuleGroup} this module belongs to.
	 */
	public ReloadModuleGroup getContainer()
	{
		return container;
	}

	/**
	 * Returns this module's versioned name of the given class.
	 */
	public String mangleClassName(Class<?> instance)
	{
		return toVersionedName(instance.getName(), false);
	}

	/**
	 * Returns this module's versioned name of a class by its unversioned name.
	 *
	 * @see #toVersionedName
	 */
	public String mangleName(String name)
	{
		return toVersionedName(name, false);
	}

	public String toVersionedName(String name, boolean force)
	{
		// The primary module keeps unversioned names unless force is set.
		if (isPrimary() && !force)
			return ReloadRegistry.stripMarker(name);
		return getContainer().versionedName(name, getVersion(), force);
	}

	/**
	 * returns the corresponding versioned name in this
	 * module taking into account a potential rename
	 */
	public String resolveRenamed(String name, String renamed, ChangeSet context)
	{
		// If loading the renamed dependency failed, the name is resolved against the reload
		// context's change set. Otherwise the rename is applied and the container resolves it.
		if (DependentTypeLoader.isDependencyFailed(renamed, name))
		{
			return resolveNameWith(name, context);
		}
		else
		{
			name = getRenamedName(name);
			return getContainer().resolveName(this, name);
		}
	}

	/** resolves the name, after applying renames, for the given reload context */
	public String resolveNameWith(String name, ChangeSet context)
	{
		return getContainer()
			.resolveNameForChangeSet(this, getRenamedName(name), context);
	}

	/** @return true if this module is the first module of its container */
	public boolean isPrimary()
	{
		return getContainer().getFirstModule() == this;
	}

	/**
	 * Returns the version of this {@link Module}.
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * Returns the {@link ReloadModuleGroup} version string of this module.
	 */
	public String getVersionString()
	{
		return getContainer().versionSuffix(getVersion());
	}

	// support for renamed classes

	private final Map<String, String> originalNames = CollectionUtil.synchronizedMap(new DefaultHashMap<String, String>());
	private final Map<String, String> renamedNames = CollectionUtil.synchronizedMap(new DefaultHashMap<String, String>());

	public void addRename(String oldName, String newName)
	{
		// This module maps new to old names, while every ancestor gets the reverse mapping.
		originalNames.put(newName, oldName);
		renamedNames.put(oldName, newName);
		Module parent = getParent();

		// Requires a parent: the body runs before the null check.
		do
		{
			parent.originalNames.put(oldName, newName);
			parent.renamedNames.put(newName, oldName);
		} while ((parent = parent.getParent()) != null);
	}

	public String getOriginalName(String name)
	{
		// Unmapped names are returned unchanged.
		if (originalNames.containsKey(name))
			return originalNames.get(name);
		else
			return name;
	}

	public String getRenamedName(String name)
	{
		// Unmapped names are returned unchanged.
		if (renamedNames.containsKey(name))
			return renamedNames.get(name);
		else
			return name;
	}

	private boolean frozen;

	void freeze()
	{
		frozen = true;
	}

	public boolean isFrozen()
	{
		return frozen;
	}

	// class cache ----------------------------------------------------------

	/** Caches a class in the weak class cache, unless a class with that name is already cached. */
	public void cacheWeakClass(Class<?> clazz)
	{
		if (!weakClassCache.containsKey(clazz.getName()))
		{
			weakClassCache.put(clazz.getName(), new WeakReference<Class<?>>(clazz));
		}
	}

	/**
	 * Looks up a class in the weak class cache.
	 *
	 * @param name The name of the class
	 * @return The class object, or null if no matching class is in the cache.
	 */
	public Class<?> getWeakClass(String name)
	{
		WeakReference<Class<?>> weakReference = weakClassCache.get(name);
		return weakReference != null ? weakReference.get() : null;
	}

	/** Second cache of classes by name, held by weak references. */
	private final Map<String, WeakReference<Class<?>>> weakClassCache = CollectionUtil.synchronizedMap(new DefaultHashMap<String, WeakReference<Class<?>>>(128));
}
