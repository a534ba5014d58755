/*
 * Handles names carrying the $$CA$ marker. These are loaded as adapters through ArgumentConverter
 * rather than from a resource, so getResource gives null. tryCreate splits off an optional
 * trailing '$' number as an index, then picks a target: a matching $$M$ class, which must be in
 * the loader's module scope, or else the base class, which must resolve as a resource.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModuleGroup;

class MarkedClassCandidate implements ClassCandidate {
	private final String name;
	private final String target;
	private final int index;
	
	public MarkedClassCandidate(String name, String target, int index) {
		this.name = name;
		this.target = target;
		this.index = index;
	}
	
	@Override
	public String getName() {
		// Reports the part of the name before the marker.
		return name.substring(0, name.indexOf("$$CA$"));
	}
	
	@Override
	public Resource getResource() {
		return null;
	}
	
	@Override
	public Class<?> loadClass(ClassInfo cc) throws ClassNotFoundException {
		ClassLoader loader = cc.getClassLoader();
		return ArgumentConverter.loadAdapter(name, target.replace('.', '/'), index, loader);
	}
	
	static MarkedClassCandidate tryCreate(ClassInfo cc, String name) {
		int markerIndex = name.indexOf("$$CA$");
		if (markerIndex == -1) {
			return null;
		}
		
		String baseName = name.substring(0, markerIndex);
		String lookup = name;
		int index = 0;
		
		// For example, a.B$$CA$x$2 gives index 2, lookup a.B$$CA$x and target a.B$$M$x; a.B$$CA$
		// gives index 0 and target a.B.
		int uniqueSeparator = name.indexOf('$', markerIndex + "$$CA$".length());
		// a numeric suffix after the marker gives the index; the lookup name ends before it
		if (uniqueSeparator != -1) {
			index = Integer.parseInt(name.substring(uniqueSeparator + 1));
			lookup = name.substring(0, uniqueSeparator);
		}					
		
		// with text after the marker the target is the matching $$M$ class, otherwise the base class
		String target;
		
		if (!lookup.endsWith("$$CA$")) {
			target = lookup.replace("$$CA$", "$$M$");
			if (!isInScope(cc.getClassLoader(), target)) {
				return null;
			}
		} else {
			target = baseName;
			try {
				// Only whether the lookup throws matters; the returned resource is discarded.
				cc.getResource(baseName);
			} catch (RebelRuntimeException e) {
				return null;
			}
		}
		
		return new MarkedClassCandidate(name, target, index);
	}
	
	/**
	 * Unlike the lambda check, a name without $$M$ counts as in scope once the loader has a module
	 * group.
	 */
	private static boolean isInScope(ClassLoader loader, String name) {
		ReloadModuleGroup group = ModuleRegistry.getModuleGroup(loader);
		if (group == null) {
			return false;
		}

		int markerIndex = name.indexOf("$$M$");
		if (markerIndex != -1) {
			return name.substring(markerIndex).startsWith(group.getModulePrefix());
		}
		
		return true;
	}
}
