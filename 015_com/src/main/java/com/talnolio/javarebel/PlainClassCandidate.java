/*
 * Falls back to loading a class under its plain name as a proxy class. tryCreate reads the
 * resource from the loader's own source when the reload source has a native one. Otherwise it
 * reads from the reload source's reloadable resources when that source has changes. A missing
 * resource or a RebelRuntimeException gives null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class PlainClassCandidate implements ClassCandidate {
	private final String name;
	private final Resource resource;
	
	public PlainClassCandidate(String name, Resource resource) {
		this.name = name;
		this.resource = resource;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Resource getResource() {
		return resource;
	}
	
	@Override
	public Class<?> loadClass(ClassInfo cc) throws ClassNotFoundException {
		return cc.loadProxyClass(name, resource, null);
	}
	
	static PlainClassCandidate tryCreate(ClassInfo cc, String name) {
		if (cc.getReloadSource().hasNativeSource()) {
			try {
				Resource resource = cc.getResource(name);
				if (resource == null) {
					return null;
				}
				
				PlainClassCandidate candidate = new PlainClassCandidate(name, resource);
				return candidate;
			} catch (RebelRuntimeException e) {
				return null;
			}
		}
		
		// Reached only without a native source, since the native branch always returns.
		if (cc.getReloadSource().hasChanges()) {
			try {
				Resource resource = cc.getReloadSource().findReloadableClassResource(name);
				if (resource == null) {
					return null;
				}
				
				PlainClassCandidate candidate = new PlainClassCandidate(name, resource);
				return candidate;
			} catch (RebelRuntimeException e) {
				return null;
			}
		}
		
		return null;
	}
}
