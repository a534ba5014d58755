/*
 * Wraps a virtual source under a path prefix, delegating lookups to a PrefixedSource2, while the
 * directories leading down to the prefix are synthesised for listings and containment checks.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Decorator that acts like a directory with virtual child pointing to other virtual source.
 */
public class PrefixedVirtualSource implements VirtualSource2 {
    private final String prefix;
    private final VirtualSource2 delegate;

    public PrefixedVirtualSource(String prefix, VirtualSource2 s) {
        this.delegate = new PrefixedSource2(prefix, s);
        // Stored with a trailing slash, so "a/b" becomes "a/b/", which is what the ancestor and
        // substring checks rely on.
        this.prefix = prefix + "/";
    }

    @Override
    public Set<String> getAllPaths() {
        return delegate.getAllPaths();
    }

    @Override
    public Set<String> getSubPaths(String path) {
        // With prefix "a/b/", a call with "a" becomes "a/", an ancestor, and indexOf("/", 2) + 1 =
        // 4 gives "a/b/"; a call with "" gives "a/". Paths that are not ancestors go to the
        // delegate.
        String dirpath = (path.length() > 0 && !path.endsWith("/")) ? path + "/" : path;
        if (isAncestorPath(dirpath)) {
            return Collections.singleton(prefix.substring(0, prefix.indexOf("/", dirpath.length()) + 1));
        } else {
            return delegate.getSubPaths(path);
        }
    }

    @Override
    public VirtualResource2 getVirtualResource(String path) {
        return delegate.getVirtualResource(path);
    }

    @Override
    public boolean containsPath(String path) {
        return isAncestorPath(path) || delegate.containsPath(path);
    }

    @Override
    public String getVirtualPath(String path) {
        return delegate.getVirtualPath(path);
    }

    @Override
    public RebelSource[] getSources() {
        return delegate.getSources();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    private boolean isAncestorPath(String path) {
        // Only strict prefixes count: "" and "a/" are ancestors of "a/b/", but "a/b/" itself is
        // not.
        return prefix.startsWith(path) && path.length() < prefix.length();
    }
}
