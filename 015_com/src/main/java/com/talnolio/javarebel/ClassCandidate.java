/*
 * Contract shared by every candidate kind: a name, a resource, and a way to load the class.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

public interface ClassCandidate {
	public String getName();
	
	public Resource getResource();
	
	public Class<?> loadClass(ClassInfo cc) throws ClassNotFoundException;
}
