/*
 * Creates VarHandles that, after reload, point at the right class version, and registers each
 * handle with VarHandleUtil once VmBooted.booted is set. Instance lookups move to the current
 * class. For reloaded classes they also use an accessible lookup and possibly a field type mapped
 * through ClassVersions. Static lookups are handed to FieldRedirector with a callback that does
 * the plain lookup. Reflected fields are first passed through VarHandleUtil.fixFieldSource. Before
 * reload, each method makes the plain MethodHandles.Lookup call.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.ClassChange;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;
import com.talnolio.jrebelbase.methodhandle.VarHandleUtil;
import com.talnolio.jrebelbase.util.FieldRedirector;
import com.talnolio.reload.ClassVersions;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;

public final class VarHandleFacade {

	public static VarHandle findVarHandle(MethodHandles.Lookup l, Class<?> c, String name, Class<?> type) throws NoSuchFieldException, IllegalAccessException {
		if (!ReloadState.beforeReload()) {
            // The field type is reduced to its origin class. It is swapped for a reloaded version
            // only when an owning field change is found and its loader has a single version.
            type = VersionFacade.getOriginClass(type);
            c = VersionFacade.getCurrentClass(c);
            if (c != VersionFacade.getOriginClass(c)) {
                l = MethodHandleBuilder.toAccessibleLookup(l);
                ClassChange cc = FieldRedirector.findOwnerField(c, name, type);
                if (cc != null && !cc.getOwner().getLoader().hasMultipleVersions()) {
                    ClassVersions cs = ClassVersions.resolve(c, cc);
                    // A field change found without a matching version set is an error here, not a
                    // fallback to the origin type.
                    if (cs == null) {
                        throw new IllegalStateException("no change set for class " + cc.getName());
                    }
                    type = cs.getReloadedClass(type);
                }
            }
        }
        VarHandle vh = l.findVarHandle(c, name, type);
        if (VmBooted.booted) {
            // Registration records the possibly remapped class and type that were actually looked
            // up.
            VarHandleUtil.registerVarHandle(vh, c, name, type, false);
        }
        return vh;
	}

	public static VarHandle findStaticVarHandle(MethodHandles.Lookup l, Class<?> c, String name, Class<?> type) throws NoSuchFieldException, IllegalAccessException {
		VarHandle vh;
        if (ReloadState.beforeReload()) {
            vh = l.findStaticVarHandle(c, name, type);
        } else {
            vh = FieldRedirector.createFieldHandle(
                    (ll, cc, nameName, typeType) -> {
                        return ll.findStaticVarHandle(cc, nameName, typeType);
                    }, l, c, name, type
            );
        }
        if (VmBooted.booted) {
            // This registers the caller's original class and type, not anything FieldRedirector
            // resolved.
            VarHandleUtil.registerVarHandle(vh, c, name, type, true);
        }
        return vh;
	}

	public static VarHandle unreflectVarHandle(MethodHandles.Lookup l, Field f) throws NoSuchFieldException, IllegalAccessException {
        if (!ReloadState.beforeReload()) {
            f = VarHandleUtil.fixFieldSource(f);
        }
        VarHandle vh = l.unreflectVarHandle(f);
        if (VmBooted.booted) {
            VarHandleUtil.registerVarHandleReflect(vh, f);
        }
        return vh;
	}

}
