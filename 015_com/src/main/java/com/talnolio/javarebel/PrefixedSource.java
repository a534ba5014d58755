/*
 * Mounts a delegate source group under a fixed prefix. Paths coming from the delegate get the
 * prefix prepended. Incoming paths must start with the prefix, which is stripped before the call
 * is passed on. Paths without the prefix give null, false or an empty set without reaching the
 * delegate. The joining is plain string concatenation with no separator added, so prefix "lib" and
 * delegate path "x" give "libx".
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

public class PrefixedSource implements RebelSourceGroup {
    private final String prefix;
    private final RebelSourceGroup delegate;
    private final int prefixLength;

    public PrefixedSource(String prefix, RebelSourceGroup delegate) {
        this.prefix = prefix;
        this.delegate = delegate;

        // The length is cached so each call can strip the prefix with one substring.
        prefixLength = prefix.length();
    }

    public String getPrefix() {
        return prefix;
    }

    public RebelSourceGroup getDelegate() {
        return delegate;
    }

    @Override
    public String toString() {
        return new StringBuffer(prefix).append(" -> ").append(delegate.toString()).toString();
    }

    @Override
    public Set<String> getAllPaths() {
        Set<String> paths = new LinkedHashSet<String>();

        Iterator<String> pathIt = delegate.getAllPaths().iterator();

        while (pathIt.hasNext()) {
            paths.add(prefix + pathIt.next());
        }

        return paths;
    }

    @Override
    public Set<String> getSubPaths(String path) {
        // A path outside the prefix gets an empty set.
        if (!path.startsWith(prefix)) {
            return Collections.emptySet();
        }

        // For example, with prefix "p/", the path "p/a" reaches the delegate as "a", and a child
        // "a/b" comes back as "p/a/b".
        String delegatePath = path.substring(prefixLength);

        // The delegate's result is iterated directly, so it must not be null here.
        Set<String> delegatePaths = delegate.getSubPaths(delegatePath);

        Set<String> paths = new LinkedHashSet<String>();

        Iterator<String> pathIt = delegatePaths.iterator();

        while (pathIt.hasNext()) {
            paths.add(prefix + pathIt.next());
        }

        return paths;
    }

    @Override
    public SourceResource findResource(String path) {
        if (!path.startsWith(prefix)) {
            return null;
        }

        // The delegate's resource is returned as the delegate built it; it is not rewrapped with
        // the prefix.
        return delegate.findResource(path.substring(prefixLength));
    }

    @Override
    public boolean hasResource(String path) {
        if (!path.startsWith(prefix)) {
            return false;
        }

        return delegate.hasResource(path.substring(prefixLength));
    }

    @Override
    public byte[] getResourceBytes(String path) {
        if (!path.startsWith(prefix)) {
            return null;
        }

        return delegate.getResourceBytes(path.substring(prefixLength));
    }

    @Override
    public URL getResourceUrl(String path) {
        if (!path.startsWith(prefix)) {
            return null;
        }

        return delegate.getResourceUrl(path.substring(prefixLength));
    }

    @Override
    public String getResourcePath(String path) {
        if (!path.startsWith(prefix)) {
            return null;
        }

        return delegate.getResourcePath(path.substring(prefixLength));
    }

  @Override
  public String getResourceFilePath(String path) {
    if (!path.startsWith(prefix)) {
      return null;
    }

    return delegate.getResourceFilePath(path.substring(prefixLength));
  }

  @Override
  public RebelSource[] getSources() {
    // The sources pass through unchanged, because the prefix only affects paths.
    return delegate.getSources();
  }
}
