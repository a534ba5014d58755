/*
 * Wraps a Resource as a privileged action whose run returns the resource's last-modified time,
 * boxed into a Long by LongBoxer.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

class LastModifiedAction implements PrivilegedAction {

	final Resource resource;
	final ResourceWatcher owner;

	LastModifiedAction(ResourceWatcher owner, Resource resource) {
		super();
		this.owner = owner;
		this.resource = resource;
	}

	public Long getLastModified() {
		return LongBoxer.box(resource.lastModified());
	}

	public Object run() {
		return getLastModified();
	}
}
