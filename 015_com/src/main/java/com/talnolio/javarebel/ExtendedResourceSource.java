package com.talnolio.javarebel;

import java.net.URL;
import java.util.Enumeration;

/**
 * A source of named resources. Names are meant to go through mapName before lookup, and refresh
 * and close manage the held contents.
 */
public interface ExtendedResourceSource extends ClassLoaderProvider {
	
    /**
     * @return the name of this resource source
     */
    String getName2();

    /**
     * Returns URL by name.
     * @param name resource name
     * @return URL with resource with given name
     */
    URL findURL(String name);


    /**
     * Returns resources with given name.
     * @param name resource name
     * @return Enumeration of resources with given name
     */
    Enumeration<URL> findURLs(String name);

    /**
     * Returns name with which given one should be searched
     * @param name original name
     * @return name which is valid in current context
     */
    String mapName(String name);

    /**
     * Refresh contents for later use
     */
    void refresh();

    /**
     * Release all resources referenced by this source
     */
    void close();

}
