package org.zeroturnaround.jrebel.glassfish.util;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Useful utils to may help
 * the implementation of {@link RebelServletContainerInitializer}.
 * 
 */
public class WebServiceUtil {

    public static final Logger log = LoggerFactory.getLogger("GlassFish");

    /**
     * Calls all {@link RebelServletContainerInitializer} with correct set of classes.<p>
     * Typical AS should have code like:
     * <pre>
     * class ServletContainerInitializerManager {
     *    Map&lt;ServletContainerInitializer, Set&lt;Class&gt;&gt; collectServletContainerInitializerLists(WebModule webModule) {
     *        ...
     *    }
     *    
     *    void callServletInitializers(Map&lt;ServletContainerInitializer, Set&lt;Class&gt;&gt;, ServletContext) {
     *       ...
     *    }
     * }
     * Than call:
     * 
     * callServletInitializers(map, WebServiceUtil.chainBasedSCIIterator, servletContext)
     * WebServiceUtil.callServletInitializers(map, chainBasedSCIIterator, servletContext )
     * </pre>
     * 
     * @param list list of {@link ServletContainerInitializer} and their web classes.
     * @param iter iterator for {@link RebelServletContainerInitializer}
     * @param context servlet context
     */
    public static void callServletInitializers(Map<Class, Set<Class<?>>> list, Iterable<RebelServletContainerInitializer> iter,
            RebelServletContext context) {
        // A null map only logs an error, and no initializer is notified.
        if (list != null) {
            log.info("initializerList has {} elements", list.size());
            log.trace("initializerList: {}", list);

            // Every initializer from iter is notified, including those the map does not list. The
            // lookup is by initializer class, so an unlisted initializer receives null classes.
            for (RebelServletContainerInitializer i : iter) {
                Set<Class<?>> webClasses = list.get(i.getClass());
                log.info("Notifying {} with classes {}", i, webClasses);
                //call implementation method
                i.onReload(webClasses, context);
            }
        } else {
            log.error("Initializers list is null, something went horribly wrong");
        }
    }

    /**
     * Ugly way to find annotation by name.<p>
     * We using it because WS jars are optional for AS.
     * 
     * @param clazz class to find annotation in
     * @param name name of the annotation
     * @return the annotation object or null if no annotation was found
     */
    public static Annotation getAnnotation(Class<?> clazz, String name) {
        // Any exception raised while reading annotations is logged and treated as no match.
        try {
            Annotation[] annotations = clazz.getAnnotations();
            for (int i = 0; i < annotations.length; i++) {
                // Comparing by fully qualified type name avoids a compile-time reference to
                // optional annotation types.
                if (name.equals(annotations[i].annotationType().getName())) {
                    return annotations[i];
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger("WebServiceUtil").error("Error while searching annotation " + name + " for class" + clazz, e);
        }
        return null;
    }
}
