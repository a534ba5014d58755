/*
 * Static helpers for Weld on GlassFish. Archives whose location has rebel.xml class path or web
 * sources are wrapped in javassist proxy subclasses, and resolveToUrl asks the proxy's handler for
 * a URL. monitorArchive registers the same locations with the archive's BdaClasspathManager.
 * Context and environment calls are forwarded to a helper installed through setGlassFishContext
 * and do nothing, or return null, until it is set. Reinjectable instances are kept in a list owned
 * by each bean manager, and both the register and reinject paths lock that list.
 */
package org.zeroturnaround.jrebel.core.weld.glassfish;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodFilter;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.jrebel.core.weld.JrBasicBeanManagerImpl;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;

public class GlassfishUtil {

    private static final Logger log = LoggerFactory.getLogger("Weld2");
    /**
     * Volatile so that a helper installed on one thread is visible to callers on others.
     */
    private static volatile JrGlassFishContextHelper glassfishHelper;

    static final class ArchiveProxyFactory extends ProxyFactory {

        public ArchiveProxyFactory() {
            // Routes every method except finalize to the handler, so finalization of a proxy does
            // not go through it.
            setFilter(new MethodFilter(){

                @Override
                public boolean isHandled(Method m) {
                    return !m.getName().equals("finalize");
                }

            });
        }
    }

    /**
     * Returns the original archive when no sources are mapped, when it is already a proxy, or on
     * any exception; otherwise returns a proxy that subclasses the archive's class.
     */
    public static Object wrapIfManaged(Object archive, URI archiveUri, JrBeanDeploymentArchive beanDeploymentArchive) {
        try {
            // new File(URI) throws IllegalArgumentException for a non-file URI; the catch below
            // then logs it and returns the archive unwrapped.
            File archiveFile = new File(archiveUri);
            RebelSource[] classpathRebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(archiveFile);
            RebelSource[] rebelWebSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(archiveFile);

            if ((classpathRebelSources == null || classpathRebelSources.length == 0) &&
                (rebelWebSources == null || rebelWebSources.length == 0)) {
                return archive;
            }

            // Prevents wrapping an archive twice.
            if (ProxyFactory.isProxyClass(archive.getClass())) {
                return archive;
            }

            ArchiveProxyHandler archiveProxyHandler = createArchiveProxyHandler(archive, classpathRebelSources, rebelWebSources);
            return createProxy(archive, archiveProxyHandler);
        }
        catch (Exception e) {
            log.errorEcho(e);
        }
        return archive;
    }

    public static void monitorArchive(URI archiveUri, JrBeanDeploymentArchive beanDeploymentArchive) {
        if (beanDeploymentArchive == null || archiveUri == null) return;

        File archiveFile = new File(archiveUri);
        RebelSource[] classpathRebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(archiveFile);
        RebelSource[] rebelWebSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(archiveFile);

        // Web sources alone still cause the archive file to be watched, but only class path
        // sources get their own watchers.
        if ((classpathRebelSources != null && classpathRebelSources.length != 0) ||
            (rebelWebSources != null && rebelWebSources.length != 0)) {
            beanDeploymentArchive.getBdaClasspathManager().addDir(archiveFile);
            if (classpathRebelSources != null) {
                for (RebelSource source : classpathRebelSources) {
                    beanDeploymentArchive.getBdaClasspathManager().addDir(source);
                }
            }
        } else if (archiveFile.isDirectory()) {
            beanDeploymentArchive.getBdaClasspathManager().addDir(archiveFile);
        }
    }


    private static Object createProxy( Object archive, ArchiveProxyHandler archiveProxyHandler) {
        try {
            ArchiveProxyFactory factory = new ArchiveProxyFactory();
            factory.setSuperclass(archive.getClass());
            // Requires the archive class to have an accessible no-arg constructor; instantiation
            // failures fall back to the original archive, while other exceptions reach the catch
            // in wrapIfManaged.
            Object proxy = factory.createClass().newInstance();
            ((ProxyObject)proxy).setHandler(archiveProxyHandler);
            return proxy;
        } catch (InstantiationException e) {
            log.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            log.error(e.getMessage(), e);
        }
        return archive;
    }

    private static ArchiveProxyHandler createArchiveProxyHandler(Object archive, RebelSource[] classpathUris, RebelSource[] webUris) {
        return new ArchiveProxyHandler(archive, classpathUris, webUris);
    }

    /**
     * Returns null for objects not built as proxies; the cast assumes any proxy here carries an
     * ArchiveProxyHandler.
     */
    public static URL resolveToUrl(Object wrappedArchive, String path) {
        if (wrappedArchive instanceof ProxyObject) {
            ProxyObject proxy = (ProxyObject) wrappedArchive;
            ArchiveProxyHandler handler = (ArchiveProxyHandler) proxy.getHandler();
            return handler.resolveToRebelUrl(path);
        }
        return null;
    }

    /**
     * Modifies the given list in place and returns it; for example, [a, b, a, c] becomes [a, b,
     * c].
     */
    public static <T> List<T> removeDuplicates(List<T> list)
    {
      // Store unique items in result.
      Set<T> result = new LinkedHashSet<>();

      // Keeps the first occurrence of each item, in the original order.
      result.addAll(list);
      list.clear();
      list.addAll(result);

      return list;
    }

    /**
     * Keeps the first archive for each id in iteration order; ids x, y, x leave two archives, x
     * then y.
     */
    public static void removeDuplicateBDAs(Collection<JrBeanDeploymentArchive> list)
    {
        ArrayList<JrBeanDeploymentArchive> tempList = new ArrayList<JrBeanDeploymentArchive>(list.size());
        Set<String> idSet = new HashSet<String>();

        for (JrBeanDeploymentArchive bda : list)
        {
            if (!idSet.contains(bda.getId()))
            {
                tempList.add(bda);
                idSet.add(bda.getId());
            }
        }

        list.clear();
        list.addAll(tempList);
    }

    public static void setGlassFishContext(JrGlassFishContextHelper gfc) {
        glassfishHelper = gfc;
    }

    public static Object getCurrentContext() { return ((glassfishHelper != null) ? glassfishHelper.jrGetCurrent() : null); }

    public static Object peekCurrentAppEnvironment() { return ((glassfishHelper != null) ? glassfishHelper.jrPeekAppEnvironment() : null); }

    public static void enterContext(Object ctx) { if (glassfishHelper != null) glassfishHelper.jrEnter(ctx); }

    public static void exitContext(Object ctx) { if (glassfishHelper != null) glassfishHelper.jrExit(ctx); }

    public static void pushAppEnvironment(Object env) { if (glassfishHelper != null) glassfishHelper.jrPushAppEnvironment(env); }

    public static void popAppEnvironment() { if (glassfishHelper != null) glassfishHelper.jrPopAppEnvironment(); }

    /**
     * Pushes the environment before entering the invocation; exitBootInvocationContext undoes
     * these in reverse order, and null arguments skip their step.
     */
    public static void enterBootInvocationContext(Object invocation, Object appEnvironment) {
        if (appEnvironment != null) {
            pushAppEnvironment(appEnvironment);
        }
        if (invocation != null) {
            enterContext(invocation);
        }
    }

    public static void exitBootInvocationContext(Object invocation, Object appEnvironment) {
        if (invocation != null) {
            exitContext(invocation);
        }
        if (appEnvironment != null) {
            popAppEnvironment();
        }
    }


    public static void registerManagedObject(Object beanManager, JrReinjectableInstance instance) {
        List<JrReinjectableInstance> instances = getInstanceList(beanManager);
        // Locks the list itself, the same lock reinjectInstances holds while iterating.
        synchronized (instances) {
            instances.add(instance);
        }
    }

    public static void reinjectInstances(Object beanManager, Set<Class<?>> beanClasses) {
        List<JrReinjectableInstance> instances = getInstanceList(beanManager);
        try {
            synchronized (instances) {
                Iterator<JrReinjectableInstance> it = instances.iterator();
                while (it.hasNext()) {
                    JrReinjectableInstance instance = it.next();
                    // Only instances of the given classes are reinjected, and those whose reinject
                    // returns false are dropped from the list.
                    if (beanClasses.contains(instance.getManagedClass())) {
                        if (!instance.reinject()) {
                            it.remove();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the pass, so instances after the failing one are not reinjected.
            log.errorEcho(e);
        }
    }

    public static List<JrReinjectableInstance> getInstanceList(Object beanManager) {
        // Unchecked cast; a bean manager that is not a JrBasicBeanManagerImpl throws
        // ClassCastException, and in reinjectInstances that happens before its try block.
        return (List<JrReinjectableInstance>) ((JrBasicBeanManagerImpl) beanManager).getReinjectableJCDIs();
    }
}
