/*
 * Lets tag lookups made while a tag library is being created resolve tag file paths through the
 * servlet context. A thread first calls enterCreateTaglib to bind its servlet context, and
 * register records where each taglib URL was found. getTagURL then resolves paths against that
 * record, and exitCreateTaglib drops all records for the context and unbinds the thread. The
 * records are shared across threads per servlet context, while the current context is held per
 * thread.
 */
package com.sun.faces.config;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class TagLibraryUtil {
 
    /**
     * Set between enterCreateTaglib and exitCreateTaglib; while it is unset, getTagURL returns
     * null.
     */
    private static final ThreadLocal<ServletContext> context = new ThreadLocal<ServletContext>();
    
    private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Mojarra");
    
    /**
     * The outer key is the servlet context; the inner map goes from taglib URL to its location
     * string.
     */
    private static final Map<ServletContext, Map<URL, String>> taglibsInCreation = Collections.synchronizedMap(new HashMap<ServletContext, Map<URL, String>>());

    
    public static URL getTagURL(URL taglibURL, String path) throws MalformedURLException {
   
        ServletContext sc = getContext();
        if (sc == null || path == null) {
            return null;
        }
        
        // Locks on the synchronized map itself, so this lookup and register's get-or-create step
        // run under the same lock and never see a half-built inner map.
        synchronized (taglibsInCreation) {
            Map<URL, String> taglibs = taglibsInCreation.get(sc);
            if (taglibs == null) {
                return null;
            }
            
            String taglibLocation = taglibs.get(taglibURL);
            if (taglibLocation == null) {
                return null;
            }
            
            URL result = null;
            
            // Absolute paths are looked up as given, while relative ones are appended to the
            // taglib location. For example, location /WEB-INF/tags/a.taglib.xml with path b.xhtml
            // gives /WEB-INF/tags/a.taglib.xml/../b.xhtml.
            if (path.startsWith("/")) {
                result = sc.getResource(path);
            } else {
                result = sc.getResource(taglibLocation + "/../" + path);
            }

            if (result != null) {
                LOG.log("Replaced facelet tag '" + path + "' with '" + result + "'");
            }
            
            return result;
        }        
    }

    /**
     * A URI that cannot become a URL throws MalformedURLException to the caller.
     */
    public static URL getTagURL(URI taglibURI, String path) throws MalformedURLException {
        return getTagURL(taglibURI.toURL(), path);
    }    
    
    public static void enterCreateTaglib(ServletContext sc) {
        context.set(sc);
    }
    
    /**
     * Creates the inner map on first use; registering the same URL again replaces its stored
     * location.
     */
    public static void register(ServletContext sc, URL taglibURL, String taglibLocation) {
        synchronized (taglibsInCreation) {
            Map<URL, String> map = taglibsInCreation.get(sc);
            if (map == null) {
                map = new HashMap<URL, String>();
                taglibsInCreation.put(sc, map);
            }
            
            map.put(taglibURL, taglibLocation);
        }        
    }
    
    /**
     * If conversion fails, the error is logged and the taglib is not recorded.
     */
    public static void register(ServletContext sc, URI taglibURI, String taglibLocation) {
        try {
            URL url = taglibURI.toURL();
            register(sc, url, taglibLocation);
        } catch (MalformedURLException e) {
            LOG.log("Could not register taglib. URL=" + taglibURI + ", location=" + taglibLocation);                            
            LOG.error(e);
        } 
    }
    
    /**
     * Removes the records of every taglib in the context, not just one, and clears only the
     * calling thread's binding.
     */
    public static void exitCreateTaglib(ServletContext sc) {
        taglibsInCreation.remove(sc);
        context.set(null);
    }    
    
    private static ServletContext getContext() {
        return context.get();
    }

}
