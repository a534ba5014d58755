/*
 * Wraps a Resource as a privileged action whose run returns the resource's bytes;
 * ResourceWatcher.readBytes runs it through SecurityController when a security manager is
 * installed.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

class ResourceBytesAction2 implements PrivilegedAction {

	final Resource resource;
	final ResourceWatcher owner;

	ResourceBytesAction2(ResourceWatcher owner, Resource resource) {
		super();
		this.owner = owner;
		this.resource = resource;
	}

	public byte[] readBytes() {
		return resource.getBytes();
	}
	
	public Object run() {
		return readBytes();
	}
}
