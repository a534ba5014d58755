/*
 * Static helpers for Weld bean deployment during class reloading. They pick an existing bean to
 * reuse instead of a newly built one, mark and filter bean deployment archives by whether they
 * were rescanned, and register reloadable directories for an archive URL. The two ManagedBean
 * lookups act only while WeldReloader.isReloading() is true and return null otherwise, which
 * leaves the caller's normal path in charge. filterBeanDeploymentsEntrySet takes an untyped object
 * and returns it unchanged whenever it is not a set of archive-keyed map entries. No state is kept
 * besides the shared logger.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.RIBean;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.introspector.WeldClass;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.jrebel.weld1.WeldReloader;

/**
 * Raw types and unchecked casts are needed because filterBeanDeploymentsEntrySet receives the
 * entry set as a plain Object and builds a raw HashSet.
 */
@SuppressWarnings( { "rawtypes", "unchecked" })
public class WeldHelper {

  private static final Logger log = LoggerFactory.getLogger( "Weld" );

  // Linear scan that relies on RIBean.equals. It returns the first equal old bean, or newBean
  // itself when none matches, so a non-null newBean never yields null; for example, an empty
  // oldBeans gives back newBean.
  public static RIBean<?> getOldBean( RIBean<?> newBean, Set<RIBean<?>> oldBeans ) {
    for ( RIBean<?> old : oldBeans ) {
      if ( old.equals( newBean ) ) {
        return old;
      }
    }
    return newBean;
  }

  public static void markBdasAsProcessed( Map<BeanDeploymentArchive, BeanDeployment> beanDeployments ) {
    // Only archives of type JrBeanDeploymentArchive are marked; other archive implementations in
    // the map are skipped, and the map's values are never read.
    for ( BeanDeploymentArchive bda : beanDeployments.keySet() ) {
      if ( bda instanceof JrBeanDeploymentArchive ) {
        ( (JrBeanDeploymentArchive) bda ).__processed();
      }
    }
  }

  // Returns a new HashSet holding only the entries whose archive key is in scanned: entries for A
  // and B with scanned = {A} yield just the A entry, and an empty input set yields an empty new
  // set. The result is a separate set, so changing it does not touch whatever backs original.
  public static Object filterBeanDeploymentsEntrySet( Object original, Set<BeanDeploymentArchive> scanned ) {
    if ( original instanceof Set ) {
      Set<?> set = (Set) original;
      Set<Map.Entry<?, ?>> valid = new HashSet();
      for ( Iterator<?> iter = set.iterator(); iter.hasNext(); ) {
        Object item = iter.next();
        if ( item instanceof Map.Entry ) {
          Map.Entry<?, ?> entry = (Map.Entry) item;
          Object key = entry.getKey();
          if ( key instanceof BeanDeploymentArchive ) {
            BeanDeploymentArchive bda = (BeanDeploymentArchive) key;
            // Membership is decided by the scanned set's own contains, so it depends on how the
            // archive type implements equals and hashCode.
            if ( scanned.contains( bda ) ) {
              log.info( "Beans would be redeployed in BDA '{}' of type {}", bda.getId(), bda.getClass() );
              valid.add( entry );
            } else {
              log.trace( "Skipping redeploying beans in {}, because archive wasn't rescanned.", bda.getId() );
            }
          } else {
            log.warn( "Entry key is not instance of BeanDeploymentArchive: {}", key.getClass().getName() );
            // One unexpected key abandons filtering altogether: the original, unfiltered object is
            // returned, not the partly built result.
            return original;
          }
        } else {
          log.warn( "Object is not instance of Map.Entry: {}", item.getClass().getName() );
          return original;
        }
      }
      return valid;
    } else {
      log.warn( "Object is not instance of Set: {}", original.getClass().getName() );
    }
    // An object that is not a Set also comes back untouched.
    return original;
  }

  /**
   * Force loading of an existing bean in cases when the ambiguity resolution logic would be triggered otherwise. Only applies to
   * reloaded managed beans.
   * 
   * @param klass
   * @param existingBeans
   * @return an existing bean or <code>null</code> if other checks should be performed
   */
  public static ManagedBean<?> getExistingBean( WeldClass<?> klass, Set<RIBean<?>> existingBeans ) {
    if ( !WeldReloader.isReloading() ) {
      return null;
    }
    // Comparison below is by Class identity, so a class of the same name from another class loader
    // does not match.
    Class<?> beanClass = klass.getJavaClass();
    for ( RIBean<?> riBean : existingBeans ) {
      if ( riBean instanceof ManagedBean ) {
        ManagedBean<?> existingBean = (ManagedBean<?>) riBean;
        // The first ManagedBean with exactly this class wins; qualifiers are not compared here,
        // unlike in findMatchingExistingBean.
        if ( beanClass == existingBean.getBeanClass() ) {
          log.info( "Preventing creation of a new managed bean. Existing bean ID: {}", existingBean.getId() );
          return existingBean;
        }
      }
    }
    return null;
  }

  /**
   * Force loading of an existing bean if there's a matching one already available.
   * 
   * @param newBean
   * @param existingBeans
   */
  public static ManagedBean<?> findMatchingExistingBean( ManagedBean<?> newBean, Set<RIBean<?>> existingBeans ) {
    // Only beans whose annotated type was not discovered by scanning are considered, and only
    // during a reload; otherwise null is returned at once.
    if ( WeldReloader.isReloading() && !newBean.getWeldAnnotated().isDiscovered() ) {
      Class<?> beanClass = newBean.getBeanClass();
      Set<Annotation> qualifiers = newBean.getQualifiers();
      for ( RIBean<?> riBean : existingBeans ) {
        if ( riBean instanceof ManagedBean ) {
          ManagedBean<?> existingBean = (ManagedBean<?>) riBean;
          // Both the class identity and the whole qualifier set must be equal, so the same class
          // with a different qualifier counts as a distinct bean.
          if ( beanClass == existingBean.getBeanClass() && qualifiers.equals( existingBean.getQualifiers() ) ) {
            log.info( "Preventing creation of a new non-discovered managed bean in order to avoid potential AmbiguousResolutionException. Existing bean ID: {}", existingBean.getId() );
            return existingBean;
          }
        }
      }
    }
    return null;
  }

  // Adds reloadable directories for an archive URL to manager and reports whether any were added.
  // The directories are each source directory that the rebel.xml integration maps for the URL,
  // plus the URL's own location when it resolves to a directory. A null URL returns false, and so
  // does a URL that resolves to a plain file and has no sources.
  public static boolean register( BdaClasspathManager manager, URL url ) {
    if ( url == null ) {
      return false;
    }
    boolean foundReloadablePaths = false;
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources( url );
    if ( sources != null ) {
      for ( RebelSource source : sources ) {
        manager.addDir( source.getDir() );
        foundReloadablePaths = true;
      }
    }
    File rootDir = ResourceUtils.getFile( url );
    // getFile can return null, and a location that is not a directory, such as a packed archive,
    // is not added.
    if ( rootDir != null && rootDir.isDirectory() ) {
      manager.addDir( rootDir );
      foundReloadablePaths = true;
    }
    return foundReloadablePaths;
  }

}
