package org.zeroturnaround.javarebel.weld.glassfish;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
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
import org.zeroturnaround.javarebel.weld.JrBasicBeanManagerImpl;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.core.weld.glassfish.JrGlassFishContextHelper;
import org.zeroturnaround.jrebel.core.weld.glassfish.JrReinjectableInstance;

/**
 * Utility methods for GlassFish environment.
 */
public class GlassfishUtil {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  /**
   * Volatile, so a helper set on one thread is seen by the threads that enter and exit contexts.
   */
  private static volatile JrGlassFishContextHelper glassfishHelper;

  /**
   * See if the archive is managed by JavaRebel and potentially return a proxy for it.
   */
  public static Object wrapIfManaged(Object archive, URI uri, JrBeanDeploymentArchive bda) {
    try {
        
      File repositoryFile = new File(uri);
      RebelSource[] rebelClasspathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(repositoryFile);
      RebelSource[]          rebelWebSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(repositoryFile);
      
      // With no sources, or when the archive is already a proxy, it is returned as is, so it is
      // never wrapped twice.
      if (((rebelClasspathSources == null || rebelClasspathSources.length == 0) && (rebelWebSources == null || rebelWebSources.length == 0)) || ProxyFactory.isProxyClass(archive.getClass())) {

        // not wrapped, but a directory archive is still added to the bda classpath
        if (bda != null && repositoryFile.isDirectory()) {
          bda.getBdaClasspathManager().addDir(repositoryFile);
        }

        return archive;
      }
      
      if (bda != null) {
          
        // Both the repository dir and every class path source dir go on the bda classpath.
        bda.getBdaClasspathManager().addDir(repositoryFile);
        
        if (rebelClasspathSources != null) {
          for (RebelSource rs : rebelClasspathSources) {
            bda.getBdaClasspathManager().addDir(rs.getDir());
          }
        }
      }
      
      ArchiveProxyHandler h = createArchiveProxyHandler(archive, rebelClasspathSources, rebelWebSources);
      
      return createProxy(archive, h);
    } catch (Exception e) {
      // Any failure leaves the archive unwrapped.
      log.errorEcho(e);
      return archive;
    }
  }

  private static Object createProxy(Object archive, ArchiveProxyHandler h) {
    try {
      ProxyFactory factory = new ArchiveProxyFactory();
      factory.setSuperclass(archive.getClass());
      // The proxy is a fresh instance made with the no-arg constructor. Its own state is not used,
      // because the handler forwards calls to the original archive. If instantiation fails, the
      // original is returned.
      Object result = factory.createClass().newInstance();
      ((ProxyObject) result).setHandler(h);
      return result;
    } catch (InstantiationException e) {
      log.error(e.getMessage(), e);
    } catch (IllegalAccessException e) {
      log.error(e.getMessage(), e);
    }
    return archive;
  }

  private static ArchiveProxyHandler createArchiveProxyHandler(final Object target, RebelSource[] rebelClasspathSources, RebelSource[] rebelWebSources) {
    return new ArchiveProxyHandler(target, rebelClasspathSources, rebelWebSources);
  }

  /**
   * Resolves a relative path against the rebel sources of an archive proxied by
   * wrapIfManaged; returns null for any other archive.
   */
  public static URL resolveToUrl(Object archive, String relative) {
    if (archive instanceof ProxyObject) {
      // Any ProxyObject passed here must carry an ArchiveProxyHandler, since the cast is not
      // checked.
      return ((ArchiveProxyHandler) ((ProxyObject) archive).getHandler()).resolveToRebelUrl(relative);
    }
    return null;
  }

  /**
   * Removes duplicates from a list. Retains the order
   * 
   * @param list The list to remove the duplicates from
   */
  public static <T> List<T> removeDuplicates(List<T> list) {
    // equals and hashCode decide what counts as a duplicate, and the first occurrence is kept. The
    // list is changed in place, so it must be mutable.
    Set<T> temp = new LinkedHashSet<T>();
    temp.addAll(list);
    list.clear();
    list.addAll(temp);
    return list;
  }
  

  /**
   * Duplicates are decided by getId alone, and the first bda with each id is kept. The given list
   * is refilled in place.
   */
  public static List<JrBeanDeploymentArchive> removeDuplicateBDAs(List<JrBeanDeploymentArchive> bdas) {
    List<JrBeanDeploymentArchive> newList = new ArrayList<JrBeanDeploymentArchive>(bdas.size());
    Set<String> bdaIds = new HashSet<String>();
    for (JrBeanDeploymentArchive bda : bdas) {
      if (!bdaIds.contains(bda.getId())) {
        newList.add(bda);
        bdaIds.add(bda.getId());
      }
    }
    bdas.clear();
    bdas.addAll(newList);
    return bdas;
  }
  
  /** Saves the helper. */
  public static void setGlassFishContext(JrGlassFishContextHelper helper){
    glassfishHelper = helper;
  }
  
  /** Returns the currently active GlassFish context, or null when no helper is set. */
  public static Object getCurrentContext() { 
    return glassfishHelper != null ? glassfishHelper.jrGetCurrent() : null; 
  }
  
  /** Enters the given context. */
  public static void enterContext(Object glassfishContext) { 
    if (glassfishHelper != null) glassfishHelper.jrEnter(glassfishContext);  
  }
  
  /** Exits the given context. */
  public static void exitContext(Object glassfishContext) { 
    if (glassfishHelper != null) glassfishHelper.jrExit(glassfishContext);  
  }
  
  /** Saves a JCDI instance that may need to be re-injected to the list. */
  public static void registerManagedObject(Object bm, JrReinjectableInstance jcdiInstance) {
    List<JrReinjectableInstance> jcdis = getInstanceList(bm);
    // Adding locks the list itself, the same lock that reinjectInstances holds while iterating, so
    // an add never breaks an iteration in progress.
    synchronized (jcdis) {
      jcdis.add(jcdiInstance);
    }
  }
  

  /** Reinjects values of the classes to all relevant JCDI objects. */
  public static void reinjectInstances(Object bm, Set<Class<?>> beanClasses) {
    List<JrReinjectableInstance> jcdis = getInstanceList(bm);
    try {
      synchronized (jcdis) {
        for (Iterator<JrReinjectableInstance> it = jcdis.iterator(); it.hasNext();) {
          JrReinjectableInstance jcdi = it.next();
          // instances of the given classes that cannot be reinjected are dropped from the list
          if (beanClasses.contains(jcdi.getManagedClass()) && !jcdi.reinject()) {
            it.remove();
          }
        }
      }
    } catch (Exception ex){
      log.errorEcho(ex);
    }
  }

  public static List<JrReinjectableInstance> getInstanceList(Object bm) {
    // bm must be a JrBasicBeanManagerImpl.
    return (List<JrReinjectableInstance>) ((JrBasicBeanManagerImpl) bm).getReinjectableJCDIs();
  }

  static final class ArchiveProxyFactory extends ProxyFactory {

    public ArchiveProxyFactory() {
      setFilter(new MethodFilter() {
        public boolean isHandled(Method m) {
          // finalize is left to the proxy class itself, so garbage collection never goes through
          // the handler.
          return !m.getName().equals("finalize");
        }
      });
    }
  }
}
