/*
 * Builds the watchers that decide when Hibernate startup must run again, and connects session
 * factories to the builder that can redo that startup. registerClass records classes in
 * seenClasses under whatever configuration MonitoredResourceManager reports at that moment.
 * setBuilder later removes that builder's set and hands its classes, with any mapped classes, to
 * the factory's up-to-date checker. makeWatcherInternal combines directory watchers into one
 * MultiWatcher: class and hbm.xml files under the given directories, the rebuilder's scanned
 * roots, class-loader sources, and explicit rebel sources. When the persistence unit declares
 * packages to scan, watching is narrowed to those packages.
 */
package org.zeroturnaround.javarebel.hibernate;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.jpa.JrPersistenceUnitInfoRebuilder;
import org.zeroturnaround.javarebel.jpa.PersistenceUnitInfoRebuilderUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.EntityClassFilter;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Util for actually creating all the proper objects for deciding when startup is needed again. Called from all
 * the places where startup can happen.
 */
public class WatcherUtil {

  private static final Logger jrLogger = LoggerFactory.getLogger("Hibernate");

  /**
   * Maps each configuration object from MonitoredResourceManager.getConf() to a weak set of
   * classes registered while it was current. Keys are weak, so an abandoned configuration does not
   * keep its entry alive. setBuilder removes a builder's entry when it consumes it.
   */
  private static final Map/*<Object, Set<Class>>*/ seenClasses = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Registers a builder to sessionfactory (for reloading) as well as registers created classes to sessionfactory (for up to date checks).
   * Only does so if a builder is currently configured.
   *
   * @param sessionFactory the session factory to connect
   */
  public static void setBuilderOld(Object sessionFactory) {
    // The configured object is cast to WatchableBuilder. Mapped classes are passed as null, so
    // only classes recorded through registerClass are monitored.
    final WatchableBuilder builder = (WatchableBuilder) MonitoredResourceManager.getConf();
    if (builder != null) {
      setBuilder(builder, sessionFactory, null);
    }
  }

  /**
   * Remembers the class under the currently configured builder.
   */
  public static void registerClass(Class<?> c) {
    final Object conf = MonitoredResourceManager.getConf();
    if (conf != null) {
      // Holding the map's lock across get and put keeps the check-then-create step atomic, so two
      // threads cannot each create a set and lose a class.
      synchronized (seenClasses) {
        Set/*<Class<?>>*/ set = (Set/*<Class<?>>*/) seenClasses.get(conf);
        if (set == null) {
          set = WeakUtil.createWeakHashSet();
          seenClasses.put(conf, set);
        }
        set.add(c);
      }
    }
  }

  /**
   * Has no effect unless sessionFactory is a JrSessionFactory. The factory is rewired only when
   * its builder is not the same instance, so reconnecting the same builder keeps the existing
   * checker and the classes it already monitors.
   */
  public static void setBuilder(WatchableBuilder builder, Object sessionFactory, Set<Class<?>> mappedClasses) {
    if (sessionFactory instanceof JrSessionFactory) {
      final JrSessionFactory factory = (JrSessionFactory) sessionFactory;
      if (factory.getBuilder() != builder) {
        jrLogger.info("Connecting {} with builder {}", factory, builder);
        // The new checker replaces any earlier one before the builder is swapped, so later
        // monitorClass calls go to a checker tied to this builder.
        factory.setUpToDate(new JrHibernateUpToDate(builder));
        factory.setBuilder(builder);
        if (builder instanceof JrSessionFactoryListener) {
          factory.setListener((JrSessionFactoryListener) builder);
        }
      }
      if (mappedClasses != null) {
        StopWatch watch = jrLogger.createStopWatch("Hibernate#WatcherUtil#monitorMappedClasses");
        try {
          for (Iterator it = mappedClasses.iterator(); it.hasNext();) {
            Class c = (Class) it.next();
            factory.getUpToDate().monitorClass(c);
          }
        } finally {
          watch.stop();
        }
      }
      // Also monitor the classes registered under this builder that are not already mapped.
      final Set/*<Class>*/ registered = (Set/*<Class>*/) seenClasses.remove(builder);
      if (registered != null) {
        StopWatch watch = jrLogger.createStopWatch("Hibernate#WatcherUtil#monitorRegisteredClasses");
        try {
          for (Iterator it = registered.iterator(); it.hasNext();) {
            Class c = (Class) it.next();
            // Classes already monitored in the mapped-class loop are skipped so none is passed to
            // monitorClass twice.
            if (mappedClasses != null && mappedClasses.contains(c)) {
              continue;
            }
            factory.getUpToDate().monitorClass(c);
          }
        } finally {
          watch.stop();
        }
      }
    }
  }


  public static Watcher makeWatcher(Collection<File> files) {
    return makeWatcher(files, null);
  }

  public static Watcher makeWatcher(final Collection<File> files, final Collection<RebelSource> rebelSources) {
    // Runs makeWatcherInternal through SecurityController.doWithoutSecurityManager and casts the
    // returned Object back to Watcher.
    return (Watcher)SecurityController.doWithoutSecurityManager(new SecurityController.PrivilegedAction() {
      public Object run() {
        return makeWatcherInternal(files, rebelSources);
      }
    });
  }

  /**
   * Either argument may be null, in which case its part is skipped. The result is a MultiWatcher
   * over everything collected, even when the list is empty.
   */
  static Watcher makeWatcherInternal(final Collection<File> files, final Collection<RebelSource> rebelSources) {
    final List/*<Watcher>*/ watchers = new ArrayList/*<Watcher>*/();

    final JrPersistenceUnitInfoRebuilder rebuilder = PersistenceUnitInfoRebuilderUtil.get();
    // This is null when there is no rebuilder or it declares no packages, and then watching is not
    // restricted by package.
    final String[] slashPackagesToScan = getSlashPackagesToScan(rebuilder);

    PathFilter filter = ClassFilePathFilter.INSTANCE;
    if (slashPackagesToScan != null) {
      jrLogger.info("Only watching for packages {}", Arrays.asList(slashPackagesToScan));
      // Example: with package prefix "com/example/model/", the path "com/example/model/User.class"
      // passes if the class-file filter accepts it. "com/example/modelx/A.class" is rejected
      // because the prefix ends in a slash. An empty package array makes this filter reject every
      // path.
      filter = new PathFilter() {
        public boolean accept(String relativePath) {
          if (ClassFilePathFilter.INSTANCE.accept(relativePath)) {
            for (int i = 0; i < slashPackagesToScan.length; i++) {
              if (relativePath.startsWith(slashPackagesToScan[i])) {
                return true;
              }
            }
          }
          return false;
        }
      };
    }
	
	if (files != null) {
      jrLogger.info("Watching sources {}", Arrays.asList(files));
      for (final Iterator it = files.iterator(); it.hasNext(); ) {
        File file = (File)it.next();  
		// Each given directory gets two watchers: one for class files passing the current filter,
		// and one for mapping files matched by hbmPathFilter.
		watchers.add(DirWatcher.make(
			file,
			filter,
			EntityClassFilter.INSTANCE,
			false));
		watchers.add(DirWatcher.make(
			file,
			hbmPathFilter));
	  }
	}

    if (rebuilder != null) {
      final Collection/*<File>*/ jrScannedRoots = rebuilder.jrScannedRoots();
      if (jrScannedRoots != null) {
        // watch the scanned roots
        for (final Iterator it = jrScannedRoots.iterator(); it.hasNext(); ) {
          File file = (File) it.next();

          if (slashPackagesToScan != null) {

            // if the directory ends with one of the packages of interest,
            // watch that package from the root directory above it

            String slashDir = file.toString().replace(File.separatorChar, '/') + '/';

            // Example: root "/app/classes/com/example/model" becomes
            // "/app/classes/com/example/model/", which ends with "/com/example/model/". The
            // watcher is then placed on "/app/classes/" and only accepts paths under that package.
            // The leading '/' in the suffix test stops "/app/xcom/example/model/" from matching.
            for (int i = 0; i < slashPackagesToScan.length; i++) {
              if (slashDir.endsWith('/' + slashPackagesToScan[i])) {
                // The loop variable is copied into a final local so the anonymous filter can
                // capture it.
                final String slashPackage = slashPackagesToScan[i];
                watchers.add(DirWatcher.make(
                  new File(slashDir.substring(0, slashDir.length() - slashPackagesToScan[i].length())),
                  new PathFilter() {
                    public boolean accept(String relativePath) {
                      return ClassFilePathFilter.INSTANCE.accept(relativePath) && relativePath.startsWith(slashPackage);
                    }
                  }));
              }
            }

          } else {
            // Without package restrictions, the whole scanned root is watched for class files.
            watchers.add(
              DirWatcher.make(
                file,
                ClassFilePathFilter.INSTANCE,
                EntityClassFilter.INSTANCE,
                false));
          }
        }
      }

      // watch the rebel sources and transparent resources of the persistence unit's class loader
      if (rebuilder.jrGetClassLoader() != null) {
        // Class-loader sources are consulted only when packages are declared; otherwise this block
        // adds nothing.
        if (slashPackagesToScan != null) {
          // RebelSource
          jrLogger.info("Will try to watch in {}", MiscUtil.identityToString(rebuilder.jrGetClassLoader()));
          final RebelSource[] rebelSourcesR = IntegrationFactory.getInstance().getRebelSources(rebuilder.jrGetClassLoader());
          if (rebelSourcesR != null) {
              for (int a = 0; a < rebelSourcesR.length; a++) {
                // Each rebel source directory is watched through a MultiPathFilter built from the
                // package filter and that source's RebelSourcePathFilter.
                watchers.add(
                  DirWatcher.make(
                    rebelSourcesR[a].getDir(),
                    MultiPathFilter.make(
                      filter,
                      new RebelSourcePathFilter(rebelSourcesR[a])
                    ),
                    EntityClassFilter.INSTANCE,
                    false));
            }
          }

          // TransparentResources
          for (int i = 0; i < slashPackagesToScan.length; i++) {
            final Enumeration transparentResources = IntegrationFactory.getInstance().getTransparentResources(rebuilder.jrGetClassLoader(), slashPackagesToScan[i]);

            // The package filter is built only when at least one transparent resource exists for
            // this package.
            if (transparentResources.hasMoreElements()) {

              final String slashPackage = slashPackagesToScan[i];
              PathFilter packageFilter = new PathFilter() {
                public boolean accept(String relativePath) {
                  return ClassFilePathFilter.INSTANCE.accept(relativePath) && relativePath.startsWith(slashPackage);
                }
              };

              while (transparentResources.hasMoreElements()) {
                final URL transparentResourceURL = (URL) transparentResources.nextElement();
                File transparentResourceFile = ResourceUtils.getFile(transparentResourceURL);

                // Only resources that resolve to directories are used, and the same package-suffix
                // stripping as for scanned roots finds the root to watch.
                if (transparentResourceFile.isDirectory()) {

                  String slashDir = transparentResourceFile.toString().replace(File.separatorChar, '/') + '/';

                  if (slashDir.endsWith('/' + slashPackagesToScan[i])) {
                    watchers.add(DirWatcher.make(
                      new File(slashDir.substring(0, slashDir.length() - slashPackagesToScan[i].length())),
                      packageFilter));
                  }
                }
              }
            }
          }
        }

      }
    }
    // Rebel sources passed in by the caller are watched in every case, using the
    // package-restricted filter when one was built.
    if (rebelSources != null) {
      for (final Iterator it = rebelSources.iterator(); it.hasNext(); ) {
        final RebelSource rebelSource = (RebelSource) it.next();
        watchers.add(DirWatcher.make(
            rebelSource.getDir(),
            MultiPathFilter.make(
                filter,
                new RebelSourcePathFilter(rebelSource)
            ),
            EntityClassFilter.INSTANCE,
            false));
      }
    }

    return MultiWatcher.make(watchers);
  }

	/**
	 * Converts dotted package names to slash form with a trailing slash, e.g. "org.acme.domain"
	 * becomes "org/acme/domain/". Returns null when there is no rebuilder or no package array.
	 */
	private static String[] getSlashPackagesToScan(JrPersistenceUnitInfoRebuilder rebuilder) {
		if (rebuilder == null) {
			return null;
		}
		String[] dotPackagesToScan = rebuilder.jrGetPackagesToScan();
		if (dotPackagesToScan == null) {
			return null;
		}
		String[] slashPackagesToScan = new String[dotPackagesToScan.length];
		for (int i = 0; i < dotPackagesToScan.length; i++) {
			slashPackagesToScan[i] = dotPackagesToScan[i].replace('.', '/') + '/';
		}
		return slashPackagesToScan;
	}

  /**
   * Matches by suffix alone, so any relative path ending in "hbm.xml", such as
   * "orm/Order.hbm.xml", is accepted.
   */
  private static final PathFilter hbmPathFilter = new PathFilter() {
    public boolean accept(String relativePath) {
      return relativePath.endsWith("hbm.xml");
    }
  };

}
