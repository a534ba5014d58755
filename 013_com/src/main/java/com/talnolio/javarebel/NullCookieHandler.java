/*
 * Implements ResourceFinder with no storage: lookups and filters return new empty arrays, the name
 * methods return null, containsResource returns false, and both add methods ignore their input.
 */
package com.talnolio.javarebel;

import java.util.Collection;

/**
 * A resource finder that finds nothing and stores nothing.
 */
public class NullCookieHandler implements ResourceFinder
{

    public ResourceEntry[] findResources(String host, int port, String path, boolean secure, String header)
            throws RebelException2
    {
        // The result is a fresh zero-length array rather than null, so callers can iterate it
        // without a null check.
        return new ResourceEntry[0];
    }

    public void addResources(Collection resources)
    {
    }

    public String resourceName(ResourceEntry entry)
    {
        return null;
    }

    public String joinResourceNames(ResourceEntry[] entries) throws IllegalArgumentException
    {
        return null;
    }

    public boolean containsResource(String host, int port, String path, boolean secure, ResourceEntry entry)
    {
        return false;
    }

    public ResourceEntry[] filterResources(String host, int port, String path, boolean secure,
            ResourceEntry[] entries)
    {
        // The given entries are ignored, so the result is empty even when entries is non-empty.
        return new ResourceEntry[0];
    }

    public ResourceEntry[] findResourcesByFilter(String host, int port, String path, boolean secure,
            NamedValue value) throws RebelException2, IllegalArgumentException
    {
        return new ResourceEntry[0];
    }

    public void addResource(String host, int port, String path, boolean secure, ResourceEntry entry)
            throws RebelException2, IllegalArgumentException
    {

    }
    
}
