/*
 * Maps origin objects to their shadows in a weak map, with every method synchronized on the
 * registry. add keys a shadow by its ShadowVersion origin, while remove and getShadow look up by
 * _jr$gOrg(). Removals mark the map dirty, so compact copies it only when needed.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.WeakMap;
import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.facade.ShadowVersion;

import java.util.Set;

class ShadowRegistry {
	private WeakMap<ReloadableObject, ReloadableObject> shadows = new WeakMap<ReloadableObject, ReloadableObject>();
	private boolean dirty = false;

	private boolean isEnum(Object o) {
		return o instanceof Enum;
	}

	synchronized void remove(ReloadableObject shadow) {
		// Enums are ignored here, although add stores them unconditionally.
		if (shadow == null || isEnum(shadow)) return;
		shadow = shadows.remove(shadow._jr$gOrg());
		if (shadow != null) {
			dirty = true;
		}
	}
	
	public synchronized int size() {
		return shadows.size();
	}
	
	public synchronized Set<ReloadableObject> keys() {
		return new WeakMap<ReloadableObject, ReloadableObject>(shadows).keySet();
	}

	/**
	 * Rebuilds the map after shadows were removed.
	 */
	public synchronized void compact() {
		if (!dirty) return;
		WeakMap<ReloadableObject, ReloadableObject> prev = shadows;
		shadows = new WeakMap<ReloadableObject, ReloadableObject>(prev);
		dirty = false;
	}
	
	/**
	 * Adds a shadow object to the registry, keyed by its origin.
	 * 
	 * @param shadow - Finished shadow object.
	 */
	public synchronized void add(ReloadableObject shadow) {
		if (shadow == null) return;
		ShadowVersion sv = shadow._jr$gShr();
		// Objects with no version, or that are their own origin, are not stored; non-enums must
		// also differ from the current version and pass _jr$xAny().
		if (sv == null || sv.getOrigin()==shadow) return;
		if (isEnum(shadow) || (shadow!=sv.getCurrent() && shadow._jr$xAny())) shadows.put(sv.getOrigin(), shadow);
	}
	
	public synchronized ReloadableObject getShadow(ReloadableObject org) {
		return (org==null || shadows.isEmpty()) ? null : shadows.get(org._jr$gOrg());
	}
	
}
