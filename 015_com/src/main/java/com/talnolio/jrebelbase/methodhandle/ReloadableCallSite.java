package com.talnolio.jrebelbase.methodhandle;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MutableCallSite;

/**
 * Mutable call site that records the owner, name and modifiers of its target;
 * ForwardHelper.mutateCallSite passes it to MethodHandleBuilder.rebindCallSite.
 */
public class ReloadableCallSite extends MutableCallSite {

	final String name;

	final Class<?> owner;

	final int modifiers;

	public ReloadableCallSite(MethodHandle target, Class<?> owner, String name, int modifiers) {
		super(target);
		this.owner = owner;
		this.name = name;
		this.modifiers = modifiers;
	}
}
