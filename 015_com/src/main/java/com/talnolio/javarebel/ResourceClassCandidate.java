/*
 * Uses a class resource held by the reload source, found by name, and defines the class directly
 * from it instead of as a proxy. A null from getClassResource means no candidate.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

class ResourceClassCandidate implements ClassCandidate {
	private final String name;
	private final Resource resource;
	
	public ResourceClassCandidate(String name, Resource resource) {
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
		return cc.defineFromResource(name, resource);
	}
	
	static ResourceClassCandidate tryCreate(ClassInfo cc, String name) {
		Resource resource = cc.getReloadSource().getClassResource(name);
		if (resource != null) {
			ResourceClassCandidate candidate = new ResourceClassCandidate(name, resource);
			return candidate;
		}
		
		return null;
	}
}
