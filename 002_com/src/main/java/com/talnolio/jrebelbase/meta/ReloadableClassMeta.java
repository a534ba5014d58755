/*
 * Reload metadata for classes that belong to a module. getResolved caches a ResolvedClass and
 * recomputes it through computeReloadTarget when it is unset, broken or reloaded; subclasses
 * override that computation. The base version finds the next changeset after the runtime class and
 * loads this class from that version's module, falling back to the class itself. getRuntimeClass
 * returns the type of latestMeta, and getMethodAccessor keeps a MethodCache for the latest class.
 * Lazy fields are volatile and filled without locks, so racing first calls may compute twice.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.javarebel.LoadedClassFinder;
import com.talnolio.javarebel.MethodResolver;
import com.talnolio.javarebel.NameUtil;
import com.talnolio.javarebel.ReplacementClassGenerator;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.MethodAccessor2;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ObjectUpgrader;
import com.talnolio.reload.ReloadSupport;

public class ReloadableClassMeta extends VersionedMeta {
	
	private final ObjectUpgrader reloadState;
	protected volatile ClassMeta latestMeta;
	protected volatile ResolvedClass reloadTarget;
	
	private volatile ClassVersions changeset;
	
	/**
	 * -1 means not yet computed; getFlags then stores the MethodResolver's size, or 0 when there
	 * is none.
	 */
	private volatile int flags = -1;

	private volatile Class<?> companionClass;
	private final ReloadableClassMeta originalMeta;

	private volatile ClassChange classInfo;
	
	ReloadableClassMeta(Class<?> clazz, MarkerContext info) {
		super(clazz, info);
		reloadState = new ObjectUpgrader(type, info);
		if (ReloadState.beforeReload()) {
			latestMeta = this;
		}
		Class<?> old = null;
		// The marker is removed from the name and a class of that name already loaded by the same
		// loader is looked up; if one is found, its meta becomes originalMeta and
		// computeReloadTarget copies its target.
		if (type.getName().contains("$$D$")) {
			String fqcn = type.getName().replace("$$D$", "");
			old = LoadedClassFinder.findLoadedClass(type.getClassLoader(), fqcn);
		}
		originalMeta = old != null ? ClassMeta.asReloadable(old) : null;
	}

	public ClassChange getClassInfo() {
		if (reloadInfo == null) {
			return null;
		}
		if (classInfo == null) {
			classInfo = reloadInfo.getLoader().getClassInfo(type.getName());
		}
		return classInfo;
	}
	
	public ObjectUpgrader getReloadState() {
		return reloadState;
	}
	
	private int getFlags() {
		if (flags < 0) {
			MethodResolver methods = MethodResolver.forClass(type);
			flags = methods != null ? methods.size() : 0;
		}
		
		return flags;
	}

	/**
	 * Order matters: a meta with originalMeta reuses that meta's target, an unreloaded class
	 * targets itself, and only then is the next changeset searched.
	 */
	protected ResolvedClass computeReloadTarget() {
		if (originalMeta != null) {
			PredefinedResolver org = (PredefinedResolver)originalMeta.getResolved();
			return createTarget(org.info, org.resolvedClass);
		}
		
		if (!VmAccess.isReloaded(type)) {
			return createTarget(reloadInfo, type);
		}

		ClassVersions newest = ReloadSupport.getChangeSet();
		ClassVersions target = newest.findNext(getRuntimeClass());
		if (target == null) {
			throw new IllegalStateException("failed to find changeset for '" + getRuntimeClass().getName() +"' newest=" + newest.getInstanceId());
		}
		String targetName = target.resolveName(getRuntimeClass());
		MarkerContext targetInfo = ReloadSupport.lookupModule(targetName);
		if (targetInfo == null) {
			throw new IllegalStateException("failed to build info for '" + type.getName() +"' newest=" + newest.getInstanceId() + " target=" + target.getInstanceId() + " target name is '" + targetName + "'");
		}
		
		Class<?> expected = targetInfo.loadClass(targetInfo.mangleClassName(type));
		// The mangled name is tried first. resolveClass runs under ReentryGuard keyed by this
		// meta, so a nested computation for the same meta on this thread skips it and falls back
		// to the class itself.
		if (expected == null && !ReentryGuard.isInProgress(this)) {
			try {
				ReentryGuard.enter(this);
				expected = targetInfo.resolveClass(type);
			} finally {
				ReentryGuard.exit(this);
			}
		}
		if (expected == null) {
			return createTarget(reloadInfo, type);
		}
		
		return createTarget(targetInfo, expected);
	}
	
	protected ResolvedClass createTarget(MarkerContext info, Class<?> targetClass) {
		return new PredefinedResolver(info, targetClass, getFlags());
	}
	
	@Override
	public ResolvedClass getResolved() {
		// Recomputed when unset, when the resolved class is null, or when it was reloaded; e.g. a
		// target at version 2 is replaced once version 2 is itself reloaded.
		if (reloadTarget == null // not set yet
				|| reloadTarget.getResolvedClass() == null // broken reference
				|| VmAccess.isReloaded(reloadTarget.getResolvedClass())) // should point to a new version
		{
			reloadTarget = computeReloadTarget();
		}
		return reloadTarget;
	}

	@Override
	public Class<?> getRuntimeClass() {
		return getLatestMeta().type;
	}
	
	@Override
	public Class<?> getLatestClass() {
		if (!VmAccess.isReloaded(type)) {
			return type;
		}
		
		return getResolved().getResolvedClass();
	}
	
	@Override
	public boolean isReloadable() {
		return true;
	}
	
	private ClassMeta getLatestMeta() {
		if (latestMeta == null) {
			// Root modules and ignored names are their own latest meta; otherwise the latest meta
			// belongs to the class resolved by the loader's first version, which getRuntimeClass
			// then returns.
			if (reloadInfo != null && !reloadInfo.isRoot() && !NameUtil.isIgnoredName(type.getName())) {
				latestMeta = ClassMeta.forClass(reloadInfo.getLoader().getFirstVersion().resolveClass(type));				
			}
			else {
				latestMeta = this;
			}
		}
		return latestMeta;
	}
	
	public ClassVersions getChangeset() {
		return changeset;
	}
	
	public void setChangeset(ClassVersions changeset) {
		this.changeset = changeset;
	}

	private volatile MethodCache methodCache;
	
	public MethodAccessor2 getMethodAccessor(int index) {
		// A cache built against the latest class is replaced as soon as that class is reloaded, so
		// each new latest version gets fresh accessors.
		if (methodCache == null 
				|| methodCache.currentType == null
				|| VmAccess.isReloaded(methodCache.currentType)) {
			methodCache = new MethodCache(type, getLatestClass());
		}
		
		return methodCache.get(index);
	}

	public Class<?> getCompanionClass() {
		if (!ReplacementClassGenerator.needsStub(type.isInterface(), type.getModifiers())) {
			return type;
		}
		
		if (companionClass == null) {
			companionClass = ReplacementClassGenerator.generateDummyClass(type);
		}
		
		return companionClass;
	}
}
