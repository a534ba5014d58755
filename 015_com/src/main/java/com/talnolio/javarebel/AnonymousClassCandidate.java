/*
 * Handles class names that the module registry rewrites to another name. tryCreate asks
 * ModuleRegistry for the rewritten descriptor and reads the bytes stored under that rewritten
 * name. The candidate then loads those bytes as a proxy class under the original name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

import com.talnolio.reload.ModuleRegistry;

class AnonymousClassCandidate implements ClassCandidate {
	private final String name;
	private final Resource resource;
	
	public AnonymousClassCandidate(String name, Resource resource) {
		this.name = name;
		this.resource = resource;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public Class<?> loadClass(ClassInfo cc) throws ClassNotFoundException {
		return cc.loadProxyClass(name, resource, null);
	}

	@Override
	public Resource getResource() {
		return resource;
	}
	
	static AnonymousClassCandidate tryCreate(ClassInfo cc, String name) {
		String replaced = ModuleRegistry.rewriteDescriptor(name, cc.getClassLoader());
		// An unchanged name means no rewrite applies, so this candidate kind does not fit and the
		// finder moves on to the next kind.
		if (name.equals(replaced)) {
			return null;
		}
		
		ClassCandidateFinder.LOG.info("{} replaced anonymous class '{}' with '{}'.", cc.getName2(), name, replaced);
				
		Resource resource = null;
		try {
			resource = cc.getResource(replaced);
		} catch (RebelRuntimeException e) {
			// resource not available
		}
		
		if (resource == null) {
			return null;
		}
		
		AnonymousClassCandidate result = new AnonymousClassCandidate(name, resource);
		return result;
	}
}
