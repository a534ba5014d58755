package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.HiddenClassCache;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.MarkerContext;

/**
 * ClassMeta variant used for classes that have copies of various logical revisions of the class
 * (Hidden classes and Java Lambdas)
 * 
 * All copies maintain shared mutable state by way of references to this singleton-like object.
 */
public class VersionedClassMeta extends ReloadableClassMeta {
	private final HiddenClassCache versionInfo;
	
	VersionedClassMeta(Class<?> clazz, MarkerContext info, ClassVersions changes, HiddenClassCache flags) {
		super(clazz, info);
		// Registered before anything below runs, so that asVersioned lookups reached from here
		// find this instance.
		VmAccess.registerMeta(clazz, this);
		versionInfo = flags;
		// The hidden class itself, or a copy without version info, is its own latest. Other copies
		// share the original's latestMeta.
		if (versionInfo == null || versionInfo.getHiddenClass() == clazz) {
			latestMeta = this;
		}
		else {
			VersionedClassMeta origMeta = ClassMeta.asVersioned(versionInfo.getHiddenClass());
			ClassMeta flagsMeta = origMeta.latestMeta;
			latestMeta = flagsMeta;
			// The original's target moves to this copy only when none is set or this copy's module
			// id is higher, so the newest module wins.
			if (origMeta.reloadTarget == null ||
					info.getModuleId() > ClassMeta.forClass(origMeta.reloadTarget.getResolvedClass()).getReloadInfo().getModuleId()) {
				origMeta.reloadTarget = this.getResolved();
			}
		}
		
		if (changes != null && !info.isRoot()) {
			changes.registerClass(clazz);
			setChangeset(changes);
		}
		
		info.getLoader().registerClass(clazz.getName());
	}
	
	public static void create(Class<?> clazz, MarkerContext info, ClassVersions changes, HiddenClassCache flags) {
		new VersionedClassMeta(clazz, info, changes, flags);
	}
	
	public HiddenClassCache getVersionInfo() {
		return versionInfo;
	}
	
	@Override
	protected ResolvedClass computeReloadTarget() {
		if (!VmAccess.isReloaded(type)) {
			return createTarget(reloadInfo, type);
		}
		// Fetches or defines the copy for this loader's latest version and registers its meta. It then
		// takes the target from the shared latest meta.
		Class<?> newest = versionInfo.getOrDefine(reloadInfo.getLoader().getLatest());
		ClassMeta.asVersioned(newest);
		reloadTarget = ((ReloadableClassMeta)latestMeta).getResolved();
		return reloadTarget;
	}
}
