/*
 * Rewrites the target and the stored value of raw offset-based field accesses on versioned objects
 * after reload. getTargetForUnsafe picks which object the offset applies to: the object itself,
 * its _jr$gFOr() object, or a state-migrated object. The choice compares the offset with a
 * per-class maximum field offset cached in VmAccess. The other two methods convert a value being
 * stored so it matches the target's class version. The unsafe field is only a holder for its
 * getter and setter.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.UnsafeHelper;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.reflection.ReloadScope;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

public final class UnsafeFacade {

	private static Object unsafe;

	public static Object getUnsafe() {
		return UnsafeFacade.unsafe;
	}

	public static void setUnsafe(Object unsafe) {
		UnsafeFacade.unsafe = unsafe;
	}

	public static Object getTargetForUnsafe(Object target, long offset) {
		// The target is left unchanged before reload, for non-versioned objects, and when
		// _jr$iUpd() is false.
		if (ReloadState.beforeReload() || !(target instanceof VersionedBase) || !((VersionedBase)target)._jr$iUpd()) {
			return target;
		}
		if (((VersionedBase)target)._jr$iOrg() && ((VersionedBase)target)._jr$iCur()) {
			return target;
		}
		if (ReloadScope.isActive()) {
			return target;
		}
		// An offset above the cached maximum goes through forceStateMigrate; any other offset goes
		// to the _jr$gFOr() object.
		if (computeMaxOffset(target) < offset) {
			return FieldStateAccess.forceStateMigrate(target, false);
		}
		return ((VersionedBase)target)._jr$gFOr();
	}

	/**
	 * A cached 0 means nothing is known yet. The method first climbs past reloadable classes
	 * looking for a cached value. If none is found, it scans the first non-reloadable ancestor and
	 * then its superclasses for the largest instance field offset, stopping at the first class
	 * that gives a nonzero value. The result is then stored on every reloadable class from the
	 * target's class upward. A hierarchy that yields 0 is rescanned on every call.
	 */
	private static long computeMaxOffset(Object target) {
		Class<?> objClass = target.getClass();
		long maxOffset = VmAccess.getUnsafeSystemClassMaxOffset(objClass);
		if (maxOffset == 0) {
			// class is recent or system class
			while (maxOffset == 0 && ReloaderFactory.getInstance().isReloadableClass(objClass)) {
				objClass = objClass.getSuperclass();
				maxOffset = VmAccess.getUnsafeSystemClassMaxOffset(objClass);
			}
			if (maxOffset == 0) {
				// we hit system class
				Class<?> systemClass = objClass;
				while (systemClass != null && maxOffset == 0) {
					try {
						for (Field field : SecureReflection.declaredFields(systemClass)) {
							if (!Modifier.isStatic(field.getModifiers())) {
								maxOffset = Math.max(maxOffset, UnsafeHelper.staticFieldOffset(field));
							}
						}
					} catch (Throwable t) {
						LoggerFactory.getLogger("Unsafe").error("Problems getting fields of " + systemClass.getName() + " found from " + objClass.getName() + ": " + t, t);
					}
					systemClass = systemClass.getSuperclass();
				}
				VmAccess.setUnsafeSystemClassMaxOffset(objClass, maxOffset);
			}
			Class<?> reloadableClass = target.getClass();
			while (ReloaderFactory.getInstance().isReloadableClass(reloadableClass)) {
				VmAccess.setUnsafeSystemClassMaxOffset(reloadableClass, maxOffset);
				reloadableClass = reloadableClass.getSuperclass();
			}
		}
		return maxOffset;
	}

	public static Object getArrayValueForUnsafe(Object target, Object oldval, Object newval) {
		// When ifAcmp says old and new are the same, the old element is kept; otherwise newval is
		// converted to the array's component type.
		if (IdentityFacade.ifAcmp(oldval, newval)) {
			return ValueConverter.convertArgument(newval, target.getClass().getComponentType());
		}
		return oldval;
	}

	public static Object getValueForUnsafe(Object target, long offset, Object oldval, Object newval) {
		if (!(newval instanceof VersionedBase) || !((VersionedBase)newval)._jr$iUpd()) {
			return newval;
		}
		// A new value that differs from the old one, or a store where the old value is null, is
		// converted. A store of the same identity keeps oldval. A Class or versioned target
		// supplies the version to convert to.
		if (oldval == null || IdentityFacade.ifAcmp(oldval, newval)) {
			Class<?> convertClass = null;
			if (target instanceof Class) {
				convertClass = (Class<?>)target;
			} else if (target instanceof VersionedBase){
				convertClass = target.getClass();
			}
			if (convertClass != null) {
				newval = ValueConverter.convertArgument(newval, ValueConverter.convertClass(newval.getClass(), convertClass));
			} else {
				// field has direct access
				newval = VersionFacade.getOrigin(newval);
			}
		} else {
			newval = oldval;
		}
		return newval;
	}
}
