/*
 * Finds the .class file for a class name through the wrapped URLClassLoader's own URLs, since
 * findResource does not ask parent loaders. The resulting URL is wrapped by protocol: file URLs in
 * FileClassResource, jar, zip and code-source URLs through JarResourceCache, and any other
 * protocol in FallbackClassResource.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.ClassResource;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.support.FallbackClassResource;
import org.zeroturnaround.javarebel.support.FileClassResource;
import org.zeroturnaround.javarebel.support.JarResourceCache;

public final class UrlResourceSource implements ClassResourceSource {

    private URLClassLoader loader;

    public UrlResourceSource( URLClassLoader loader ) {

        this.loader = loader;
    }

    public final ClassResource getClassResource( final String className ) {
        // The prefix test runs before any lookup, so these names are neither searched nor logged.
        if ( className.startsWith( "weblogic." ) || className.startsWith( "com.evermind." )
          || className.startsWith( "oracle." ) || className.startsWith( "com.bea." ) ||
          className.startsWith( "org.apache.jsp." ) )
        {
            // classes of these packages are not served from here
            return null;
        }

        // For example, com.foo.Bar becomes com/foo/Bar.class; a missing resource yields null.
        URL url = loader.findResource( className.replace( '.', '/' ) + ".class" );
        if ( url == null ) {
            return null;
        }
        RebelLogger.log( "Found URL '" + url + "' for class '" + className + "'." );

        if ( url.getProtocol().equals( "file" ) )
        {
            return new FileClassResource( url );
        }

        if ( url.getProtocol().equals( "jar" ) ||
          url.getProtocol().equals( "zip" ) ||
          url.getProtocol().equals( "code-source" ) )
        {

            return JarResourceCache.get( url );
        }
        return new FallbackClassResource( url );
    }
}
