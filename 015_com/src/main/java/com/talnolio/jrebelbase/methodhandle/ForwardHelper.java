package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.facade.Forward;

public class ForwardHelper {

	public static void mutateCallSite(ReloadableCallSite site)
	throws NoSuchMethodException, IllegalAccessException {
		MethodHandleBuilder.rebindCallSite(site);
	}

	public static Object convertArgument(Class<?> toType, Object value) {
		// The argument order is the reverse of ValueConverter's.
		return ValueConverter.convertArgument(value, toType);
	}

	/**
	 * The latest version of the value, converted to the given type.
	 */
	public static Object getCurrentArgument(Class<?> toType, Object value) {
		return ValueConverter.convertArgument(VersionFacade.getCurrentInstance(value), toType);
	}

	public static Object getFieldOrigin(Object target) {
		// Non-reloadable targets are returned as they are.
		if (target instanceof VersionedBase) {
			return ((VersionedBase) target)._jr$gFOr();
		}
		return target;
	}

	public static boolean isNotReloadedStatic(Class<?> ownerClass) {
		//for statics check if they have reloaded
		return !VmAccess.isReloaded(ownerClass);
	}

	/**
	 * True when the value cannot be upgraded, is current, has no newer version, or the owner is
	 * reloaded or an interface; otherwise true only if the newer version is still an owner
	 * instance.
	 */
	public static boolean noFallback(Class<?> ownerClass, Object value) {
		if (!(value instanceof VersionedBase)) {
			//can't be upgraded
			return true;
		}

		VersionedBase target = ((VersionedBase) value);
		if (target._jr$iCur()) {
			return true; //last version
		}

		VersionedBase current = VersionFacade.getCurrentVersion(target);
		if (current == null || VmAccess.isReloaded(ownerClass)
				|| ownerClass.isInterface()) {
			return true; //no new versions / class is reloaded
		}
		return ownerClass.isInstance(current);
	}

	public static void empty() {
	}

	public static Object[] collector(Object[] args) {
		return args;
	}

	public static Object forwardInvoke(MethodSignature sig, VersionedBase target, Object[] args) throws Throwable {
		// The member index stands for name and types, which are read back from the owner's method table.
		return Forward.invokeWithParams2(sig.getOwnerMeta(), null, null, sig.getIndex(), target, args);
	}

}
