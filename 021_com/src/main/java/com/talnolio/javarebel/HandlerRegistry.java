/*
 * Holds two static lookup tables that map targets to ClassWriterFactory instances and are filled
 * once, when the class initialises. classHandlers is keyed by platform Class objects and
 * classLoaderHandlers by slash-separated class loader names. Many loader entries share the one
 * defaultHandler instance, and a few get their own factory. Reassigning defaultHandler later
 * leaves the entries already stored unchanged. Both maps are public HashMaps, so entries can be
 * added or replaced after initialisation.
 */
package com.talnolio.javarebel;

import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

public final class HandlerRegistry {

    /** Default RuntimeFactory. */
    public static ClassWriterFactory defaultHandler = new DefaultLoaderHandlerFactory();

    /** Map of class name to RuntimeFactory. */
    public final static Map classLoaderHandlers = new HashMap();

    /** Map of class to handler. */
    public final static Map classHandlers = new HashMap();

    static {

        // Calling a static method of Proxy forces Proxy to be initialised here, before any entry
        // is stored; the boolean result is discarded.
        Proxy.isProxyClass( Proxy.class );

        // Keys are exact Class objects, so a lookup with a subclass does not find these entries.
        classHandlers.put( Class.class, new RuntimeTransformerFactory() );

        classHandlers.put( Method.class, new ClassAdapterFactory() );

        classHandlers.put( Field.class, new FieldHandlerFactory() );

        classHandlers.put( ObjectStreamClass.class, new AlternateRuntimeFactory() );

        classHandlers.put( URLClassLoader.class, new DefaultRuntimeFactory() );

        classHandlers.put( Proxy.class, new ReloadAdapterFactory() );

        // Keys are internal names with slashes, so a lookup with a dotted name such as
        // org.foo.Loader misses.
        classLoaderHandlers.put( "com/caucho/loader/DynamicClassLoader", defaultHandler );

        classLoaderHandlers.put( "org/apache/catalina/loader/WebappClassLoader", defaultHandler );

        classLoaderHandlers.put( "org/apache/catalina/loader/StandardClassLoader", defaultHandler );

        classLoaderHandlers.put( "org/mortbay/jetty/webapp/WebAppClassLoader", defaultHandler );

        classLoaderHandlers.put( "weblogic/utils/classloaders/GenericClassLoader", defaultHandler );

        classLoaderHandlers.put( "com/sun/enterprise/loader/EJBClassLoader", defaultHandler );

        classLoaderHandlers.put( "com/google/gwt/dev/shell/CompilingClassLoader", defaultHandler );

        classLoaderHandlers.put( "org/eclipse/osgi/internal/baseadaptor/DefaultClassLoader", new OsgiLoaderHandlerFactory() );

        classLoaderHandlers.put( "com/intellij/util/lang/UrlClassLoader", new IdeaLoaderHandlerFactory() );

        classLoaderHandlers.put( "com/evermind/naming/ContextClassLoader", defaultHandler );

        classLoaderHandlers.put( "weblogic/utils/classloaders/ChangeAwareClassLoader", new WeblogicRuntimeFactory() );

        classLoaderHandlers.put( "org/jboss/mx/loading/RepositoryClassLoader", new DefaultClassVisitorFactory() );

        classLoaderHandlers.put( "oracle/classloader/PolicyClassLoader", new DefaultTransformerFactory() );

        // These three entries exist only if the flag is true when this class initialises; changing
        // it afterwards adds or removes nothing.
        if ( RebelBootstrap.bypassForbidden ) {
            classLoaderHandlers.put( "javassist/util/proxy/ProxyFactory", new ProxyHandlerFactory() );

            classLoaderHandlers.put( "javassist/util/proxy/RuntimeSupport", new RuntimeSupportHandlerFactory() );

            classLoaderHandlers.put( "net/sf/cglib/proxy/Enhancer", new EnhancerHandlerFactory() );
        }
    }
}
