package com.talnolio.javarebel;

import java.net.URL;

/**
 * Lookup of resources by path (resource name).
 */
public interface ResourceLookup extends EntrySetProvider {

    /**
     * Obtains the active resource for the given path.
     *
     * @param path the path (resource name)
     *
     * @return the active resource
     */
    JarResourceEntry findEntry(String path);

    /**
     * Checks if the given path (resource name) has a correspondent resource.
     *
     * @param path the path (resource name)
     *
     * @return <code>true</code> if the given path (resource name) has a
     * correspondent resource, <code>false</code> otherwise
     */
    boolean hasResource(String path);

    /**
     * Returns the URL for given path (resource name).
     *
     * @param path The path (resource name)
     *
     * @return URL of the resource
     */
    URL getResourceUrl(String path);

    /**
     * Returns the byte array for given path (resource name).
     *
     * @param path the path (resource name)
     *
     * @return the byte array representation of the resource contained at the given
     * path
     */
    byte[] getResourceBytes(String path);

    /**
     * Returns textual version of the resource.
     *
     * @param path path to the resource
     * @return textual version of the resource
     */
    String getResourceText(String path);

    /**
     * Maps the name of a resource to another resource name.
     *
     * @param srcPath source path of the resource that may be mapped
     * @return the mapped resource name
     */
    String mapResourceName(String srcPath);
}
