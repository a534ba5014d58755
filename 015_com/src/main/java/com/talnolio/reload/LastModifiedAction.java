/*
 * Wraps a Resource so reading its last-modified value can run as a PrivilegedAction; the factory
 * builds each action, and run does the read.
 */
package com.talnolio.reload;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

final class LastModifiedAction implements PrivilegedAction {

    private final Resource resource;

    private LastModifiedAction(Resource resource) {
        this.resource = resource;
    }

    @Override
    public Object run() {
        // The raw interface returns this as Object, so callers cast it.
        return resource.lastModified();
    }

    public static PrivilegedAction of(Resource resource) {
        return new LastModifiedAction(resource);
    }

}
