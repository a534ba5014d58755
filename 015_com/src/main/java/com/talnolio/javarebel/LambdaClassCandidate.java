/*
 * Resolves classes whose names carry the $$M$ marker by finding the bytes of the base class, which
 * is the part of the name before the marker. tryCreate first checks that the marker suffix belongs
 * to the loader's module group. It then tries ClassBytesCache for the base class bytes. Only if
 * they are absent does it read the file, using the rewritten, method-suffix-stripped name when the
 * registry rewrote the name. The candidate reports the base name, and loads the full marked name
 * as a managed class from the base resource.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

import com.talnolio.reload.ClassBytesCache;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModuleGroup;

class LambdaClassCandidate implements ClassCandidate {
	private final String name;
	private final String target;
	private final Resource resource;
	
	public LambdaClassCandidate(String name, String target, Resource resource) {
		this.name = name;
		this.target = target;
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
		return cc.loadManagedClass(target, name, resource);
	}
	
	static LambdaClassCandidate tryCreate(ClassInfo cc, String name) {
		int markerIndex = name.indexOf("$$M$");
		if (markerIndex == -1) {
			return null;
		}
		
		if (!isInScope(cc.getClassLoader(), name)) {
			return null;
		}
		
		String replaced = ModuleRegistry.rewriteDescriptor(name, cc.getClassLoader());
		boolean isReplaced = !replaced.equals(name);
		
		// first look for cached bytes of the base class
		String baseName = name.substring(0, markerIndex);
		Resource resource = readResource(cc.getClassLoader(), baseName.replace('.', '/'));
		if (resource == null) {
			// now look in files directly, adjusting the name if we missed the re-write
			try {
				String fileName = isReplaced ? MethodNames.stripMethodSuffix(replaced) : baseName;
				if (isReplaced) {
					ClassCandidateFinder.LOG.info("{} replaced anonymousx class '{}' with '{}'.", cc.getName2(), baseName, fileName);
				}
				resource = cc.getResource(fileName);
			} catch (RebelRuntimeException e) {
				// resource not available
			}
		}
		
		if (resource == null) {
			return null;
		}
		
		return new LambdaClassCandidate(baseName, name, resource);
	}
	
	/**
	 * Cached bytes are looked up under the slash-separated name and wrapped as a resource; null
	 * means there is no cache entry.
	 */
	private static Resource readResource(ClassLoader loader, String className) {
		byte[] bytecode = ClassBytesCache.getClassBytes(loader, className);
		if (bytecode == null) {
			return null;
		}
		
		ByteCodeResource result = new ByteCodeResource(className, bytecode);
		return result;
	}
	
	private static boolean isInScope(ClassLoader loader, String name) {
		ReloadModuleGroup group = ModuleRegistry.getModuleGroup(loader);
		if (group == null) {
			return false;
		}

		int markerIndex = name.indexOf("$$M$");
		if (markerIndex != -1) {
			return name.substring(markerIndex).startsWith(group.getModulePrefix());
		}
		
		return false;
	}
}
