/*
 * PrivilegedAction whose run returns the resource's bytes; AnonymousClassRewriter.readBytes hands
 * it to SecurityController when a security manager is installed.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

class ResourceBytesAction
    implements PrivilegedAction
{
    final Resource resource;

    final AnonymousClassRewriter owner;

    ResourceBytesAction(AnonymousClassRewriter owner, Resource resource) {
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
