package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.ClassResource;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.FileClassResource;
import org.zeroturnaround.javarebel.support.JarResourceCache;

/**
 * A convenience classloader for loading reloadable classes.
 * This classloader also implements RebelRuntimeHost and ClassResourceSource.
 */
final class RebelClassLoader extends URLClassLoader implements RebelRuntimeHost, ClassResourceSource {

    /** Rebel runtime running inside this classloader. */
    private RebelRuntime rebelRuntime;

    /**
     * Constructor.
     */
    public RebelClassLoader() {
        // No URLs of its own; with this constructor the parent is the system class loader.
        super( new URL[0] );
        // Passes itself as both host and resource source. rebelRuntime stays null until this
        // returns, and loadClass allows for that.
        rebelRuntime = new RebelRuntime( this, this );
    }

    /**
     * {@inheritDoc}
     */
    public final RebelRuntime getRebelRuntime() {

        return rebelRuntime;
    }

    /**
     * {@inheritDoc}
     */
    public final Class defineRebelClass( final String className, final byte[] buffer ) {

        // Returns the existing class instead of defining the same name twice, which would fail.
        Class clazz = findLoadedClass( className );
        if ( clazz != null ) return clazz;

        return defineClass( className, buffer, 0, buffer.length );
    }

    /**
     * Loads a class, trying the rebel runtime before the parent classloader.
     *
     * @param className the class to load
     * @return a Class already loaded by this ClassLoader, or loaded by the
     *         rebel runtime or the parent
     */
    public final synchronized Class loadClass( final String className ) throws ClassNotFoundException {

        // Synchronized, so the check and the load happen together for this loader.
        Class clazz = findLoadedClass( className );
        if ( clazz != null ) return clazz;

        // always attempt reloading first
        Class reloadedClass;
        if ( rebelRuntime != null ) {
            if ( ( reloadedClass = rebelRuntime.loadReloadableClass( className ) ) != null ) {

                return reloadedClass;
            }
        }

        // Reached only when the runtime is missing or returned null.
        ClassLoader parent = getParent();
        return parent.loadClass( className );
    }

    /**
     * Resource source implementation.
     *
     * @param className the class to look up
     * @return the class resource for a file or jar URL, otherwise <code>null</code>
     */
    public final ClassResource getClassResource( final String className ) {

        // "a.B" becomes "a/B.class". Only file: and jar: URLs produce a resource.
        URL url = getResource( className.replace( '.', '/' ) + ".class" );
        if ( url == null ) return null;
        if ( url.getProtocol().equals( "file" ) ) {

            return new FileClassResource( url );
        }
        if ( url.getProtocol().equals( "jar" ) ) {

            return JarResourceCache.get( url );
        }

        return null;
    }

    /**
     * Resource source implementation: only this loader's own URLs, not the parent's.
     */
    public final Resource getLocalResource( final String name ) {

        return ResourceUtil.asResource( findResource( name ) );
    }

    public final Resource[] getLocalResources( final String name ) {

        try {
            return ResourceUtil.asResources( findResources( name ) );
        } catch ( IOException e ) {
            return new Resource[0];
        }
    }
}
