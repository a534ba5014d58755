/*
 * Builds and caches reload metadata per class. forClass returns the meta already registered in
 * VmAccess, or calls create, which picks a subclass: arrays go through createArray by their
 * innermost element, classes without a module get StaticClassMeta, and other classes get
 * ReloadableClassMeta. The result is registered, so later lookups return the same instance. The
 * static as* and to* helpers only cast that instance to a subclass.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadSupport;

/**
 * Provides reload information about classes
 */
public abstract class ClassMeta {

	static {
		// Touches the plain subclass literal during ClassMeta's static initialization. A class
		// literal loads the class but does not run its static initializer.
		StaticClassMeta.class.getName();
	}
	
	private static ClassMeta create(Class<?> clazz) {
		if (clazz.isArray()) {
			return createArray(clazz);
		}
		MarkerContext info = ReloadSupport.findModule(clazz);
		
		if (info == null) {
			return new StaticClassMeta(clazz);
		}
		
		// A VM-anonymous class with a module that reaches this point has no registered meta; the
		// VersionedClassMeta constructor is what registers such classes ahead of time.
		if (ReflectionFacade.isVMAnonymousClass(clazz)) {
			throw new IllegalStateException("Meta for " + clazz.getName() + " should be predefined!");
		}
		
		return new ReloadableClassMeta(clazz, info);
	}
	
	/**
	 * Strips every array level to reach the element class, e.g. String[][] gives last = String and
	 * depth = 2; the array is reloadable only when that element's meta has reload info.
	 */
	private static ClassMeta createArray(Class<?> clazz) {
		int depth = 0;
		Class<?> last = clazz;
		while(last.isArray()) {
			last = last.getComponentType();
			depth++;
		}
		ClassMeta lastMeta = ClassMeta.forClass(last);
		ClassMeta lastElemMeta = ClassMeta.forClass(last);
		if(lastElemMeta.hasReloadInfo()) {
			return new ReloadableArrayMeta(clazz, lastMeta.getReloadInfo(), last, depth);					
		}
		else {
			return new StaticClassMeta(clazz);
		}
	}
	
	public static ClassMeta forClass(Class<?> clazz) {
		ClassMeta meta = VmAccess.getMeta(clazz);
		if (meta != null) {
			return meta;
		}
		
		meta = create(clazz);
		VmAccess.registerMeta(clazz, meta);
		return meta;
	}
	
	/**
	 * Throws ClassCastException when the class's meta is another subclass, for example when a
	 * class without a module has a StaticClassMeta.
	 */
	public static ReloadableClassMeta asReloadable(Class<?> clazz) {
		return (ReloadableClassMeta)forClass(clazz);
	}
	
	public static VersionedMeta asClassInfoMeta(Class<?> clazz) {
		return (VersionedMeta)forClass(clazz);
	}
	
	public static VersionedClassMeta asVersioned(Class<?> clazz) {
		return (VersionedClassMeta)forClass(clazz);
	}
	
	public static MethodHandleMeta asMethodHandle(Class<?> clazz) {
		return (MethodHandleMeta)forClass(clazz);
	}
	
	public ReloadableClassMeta toReloadable() {
		return (ReloadableClassMeta) this;
	}
	
	public VersionedMeta toClassInfoMeta() {
		return (VersionedMeta) this;
	}
	
	public boolean isReloadable() {
		return false;
	}

	protected final Class<?> type;
	protected final MarkerContext reloadInfo;
	
	ClassMeta(Class<?> clazz, MarkerContext info) {
		type = clazz;
		reloadInfo = info;
	}

	public abstract Class<?> getRuntimeClass();
	
	public final Class<?> getType() {
		return type;
	}
	
	public abstract Class<?> getLatestClass();

	public final MarkerContext getReloadInfo() {
		return reloadInfo;
	}
	
	public final boolean hasReloadInfo() {
		return reloadInfo != null;
	}

	private volatile boolean flagged;
	
	
	public boolean isFlagged() {
		return flagged;
	}
	
	public void markFlagged() {
		this.flagged = true;
	}

}
