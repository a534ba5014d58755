/*
 * Meta for lambda and method-handle classes tied to a target class. When its type has been
 * reloaded, it re-links the matching lambda of the target's current version through LambdaSupport.
 * It falls back to loadCache when nothing can be linked.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.javarebel.ClassContext;
import com.talnolio.javarebel.LambdaInfo;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.methodhandle.LambdaSupport;
import com.talnolio.reload.ReloadController;

/**
 * Special meta for lambdas and methodhandles
 */
public class ClassRedirect extends ReloadableClassMeta {

	Class<?> targetClass;

	ClassRedirect(Class<?> target, Class<?> base) {

		super(base, ReloadController.getModuleFor(target), null);

		targetClass = target;
	}

	public static void redirect(Class<?> target, Class<?> base) {
		new ClassRedirect(target, base);
	}

	public Class<?> getTargetClass() {
		return targetClass;
	}

	@Override
	protected ClassCache resolveMeta() {

		if (!VmAccess.isReloaded(type)) {
			return loadCache(module, type);
		}

		// The type's own lambda info comes from the original target's registry. It is then matched
		// against the registry of the target's current version, and linkLambda ignores a null
		// match.
		LambdaInfo lmd = ClassContext.of(targetClass).getLambdaRegistry().findByClass(type);
		Class c = ReloadVersions.getCurrentClass(targetClass);
		LambdaInfo info = ClassContext.of(c).getLambdaRegistry().findMatching(lmd);

		LambdaSupport.linkLambda(type, c, info);

		if (info == null || info.interfaceMethod == null || info.getLambdaClass() == null) {
			return loadCache(module, type);
		}

		return getCache();
	}

	/**
	 * Takes over the target's shared state and makes this meta's cache the target's linked cache,
	 * so both end up on one cache.
	 */
	public void transferTo(ReloadableClassMeta target) {
		sharedState = target.sharedState;
		target.linkedCache = getCache();
	}

}
