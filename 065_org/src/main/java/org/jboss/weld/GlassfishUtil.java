/*
 * Decides, from the JRebel source mappings for an archive's location, whether to swap a deployment
 * archive for a javassist subclass proxy driven by ArchiveProxyHandler. If there are no mappings,
 * or the archive is already a proxy, the original object is returned. Along the way, directories
 * are registered with the bean deployment archive's classpath manager. resolveToUrl later reaches
 * the handler through the proxy's "handler" field. The two list helpers remove duplicates in
 * place.
 */
package org.jboss.weld;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.util.proxy.MethodFilter;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class GlassfishUtil {
    private static final Logger log = LoggerFactory.getLogger("Weld2");

    /**
     * The filter routes every method except finalize to the handler, so finalization of the proxy
     * is never forwarded to the target.
     */
    static class ArchiveProxyFactory extends ProxyFactory {
        public ArchiveProxyFactory() {
            setFilter(new MethodFilter() {
                public boolean isHandled(Method m) {
                    return !m.getName().equals("finalize");
                }
            });
        }
    }

    public static Object wrapIfManaged(Object archive, URI archiveUri, JrBeanDeploymentArchive beanDeploymentArchive) {
        try {
            File archiveFile = new File(archiveUri);
            RebelSource[] classpathRebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(archiveFile);
            RebelSource[] rebelWebSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(archiveFile);
            // With no mappings, only a directory archive is registered with the classpath manager,
            // and the archive comes back unchanged.
            if ((classpathRebelSources == null || classpathRebelSources.length == 0) && (rebelWebSources == null || rebelWebSources.length == 0)) {
                if (beanDeploymentArchive != null && archiveFile.isDirectory()) {
                    beanDeploymentArchive.getBdaClasspathManager().addDir(archiveFile);
                }
                return archive;
            }
            // One array may be null while the other is non-empty, so both are normalised before
            // use.
            if (classpathRebelSources == null) {
                classpathRebelSources = new RebelSource[0];
            }
            if (rebelWebSources == null) {
                rebelWebSources = new RebelSource[0];
            }
            // An archive that is already a proxy class is not wrapped again, though its directory
            // is still registered.
            if (!ProxyFactory.isProxyClass(archive.getClass())) {
                List<RebelSource> list = new ArrayList<RebelSource>(classpathRebelSources.length + rebelWebSources.length);
                list.addAll(Arrays.asList(classpathRebelSources));
                list.addAll(Arrays.asList(rebelWebSources));

                if (beanDeploymentArchive != null) {
                    // In this branch the archive file is registered even if it is not a directory.
                    // Classpath sources are registered only when they are directories, and web
                    // sources are never registered here.
                    beanDeploymentArchive.getBdaClasspathManager().addDir(archiveFile);
                    for (RebelSource source : classpathRebelSources) {
                        if (source.isDir()) {
                            beanDeploymentArchive.getBdaClasspathManager().addDir(source.getDir());
                        }
                    }
                }

                return createProxy(archive, createArchiveProxyHandler(archive, classpathRebelSources, rebelWebSources));
            } else {
                if (beanDeploymentArchive != null && archiveFile.isDirectory()) {
                    beanDeploymentArchive.getBdaClasspathManager().addDir(archiveFile);
                }
                return archive;
            }
        } catch (Exception e) {
            log.errorEcho(e);
            return archive;
        }
    }

    /**
     * Builds a subclass of the archive's runtime class and creates it with a no-argument
     * constructor, so the proxy's own fields are fresh. Calls reach the original archive through
     * the handler. If instantiation fails, the original archive is returned.
     */
    private static Object createProxy(Object archive, ArchiveProxyHandler archiveProxyHandler) {
        try {
            ProxyFactory factory = new ArchiveProxyFactory();
            factory.setSuperclass(archive.getClass());
            Object proxy = factory.createClass().newInstance();
            ((ProxyObject) proxy).setHandler(archiveProxyHandler);
            return proxy;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return archive;
    }

    private static ArchiveProxyHandler createArchiveProxyHandler(Object archive, RebelSource[] classpathUris, RebelSource[] webUris) {
        return new ArchiveProxyHandler(archive, classpathUris, webUris);
    }

    public static URL resolveToUrl(Object wrappedArchive, String path) {
        Field field;
        try {
            // Only a proxy whose class declares a field named "handler" gets through. For any
            // other object NoSuchFieldException is thrown and the method returns null.
            field = wrappedArchive.getClass().getDeclaredField("handler");
            field.setAccessible(true);
            ArchiveProxyHandler handler = (ArchiveProxyHandler) field.get(wrappedArchive);
            return handler.resolveToRebelUrl(path);
        } catch (NoSuchFieldException e) {
            // not rebeled
        } catch (IllegalAccessException e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Keeps the first occurrence of each element by equals/hashCode and rewrites the same list in
     * place. For example, [a, b, a, c] becomes [a, b, c]. The list must support clear and addAll.
     */
    public static <T> List<T> removeDuplicates(List<T> list) {
        Set set = new LinkedHashSet();
        set.addAll(list);
        list.clear();
        list.addAll(set);
        return list;
    }

    /**
     * Elements count as duplicates when getId matches, not when equals does. The first archive
     * with each id is kept, in order, and the given list is rewritten and returned.
     */
    public static List<BeanDeploymentArchive> removeDuplicateBDAs(List<BeanDeploymentArchive> list) {
        ArrayList<BeanDeploymentArchive> tempList = new ArrayList<BeanDeploymentArchive>(list.size());
        Set idSet = new HashSet();
        for (BeanDeploymentArchive bda : list) {
            if (!idSet.contains(bda.getId())) {
                tempList.add(bda);
                idSet.add(bda.getId());
            }
        }
        list.clear();
        list.addAll(tempList);
        return list;
    }
}
