/*
 * Wraps a Resource so reading its bytes can run as a PrivilegedAction; the factory builds each
 * action, and run reads the resource.
 */
package com.talnolio.reload;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

final class BytesAction implements PrivilegedAction {

    private final Resource resource;

    private BytesAction(Resource resource) {
        this.resource = resource;
    }

    @Override
    public Object run() {
        // The raw interface returns Object, so callers cast it back.
        return resource.getBytes();
    }

    public static PrivilegedAction of(Resource resource) {
        return new BytesAction(resource);
    }

}
