/*
 * Static helpers that mirror the three JrPersistenceUnitInfo methods, each taking the unit's root
 * URL explicitly. Every method asks RebelXmlIntegrationFactory for the RebelSource entries mapped
 * to that root and treats a null array as no sources. buildWatcher combines per-directory watchers
 * into one, getRebelClasses turns source paths into class names, and getRootWithFile picks the
 * source directory that holds a named file.
 */
package org.zeroturnaround.javarebel.eclipselink;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.EntityClassFilter;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.ResourceByteFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class PersistenceUnitInfoUtil {
   /**
    * Shared, stateless filters reused by every watcher this class builds.
    */
   private static final PathFilter classFilePathFilter = new ClassFilePathFilter();
   private static final ResourceByteFilter entityClassFilter = new EntityClassFilter();

   /**
    * Builds one watcher for the root directory itself, if it is one, plus one for each mapped
    * source directory, then wraps them all in a MultiWatcher.
    */
   public static Watcher buildWatcher(URL root) {
      List<Watcher> watchers = new ArrayList();
      if (ResourceUtils.isFileURL(root)) {
         File pu = ResourceUtils.getFile(root);
         // Only a directory root is watched directly; a plain file root adds no watcher here.
         if (pu.isDirectory()) {
            watchers.add(DirWatcher.make(pu, classFilePathFilter, entityClassFilter, true));
         }
      }

      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
      if (sources != null) {
         RebelSource[] sourceArray = sources;
         int count = sources.length;

         for(int i = 0; i < count; ++i) {
            RebelSource source = sourceArray[i];
            // The path filter accepts only class files that this source also accepts, and
            // entityClassFilter then checks their bytes.
            watchers.add(DirWatcher.make(source.getDir(), MultiPathFilter.make(classFilePathFilter, new RebelSourcePathFilter(source)), entityClassFilter, true));
         }
      }

      return MultiWatcher.make(watchers);
   }

   /**
    * Collects the dotted names of every .class path from all mapped sources; duplicates across
    * sources collapse in the set, and with no sources the set is empty.
    */
   public static Set<String> getRebelClasses(URL root) {
      Set<String> rebelClasses = new HashSet();
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
      if (sources != null) {
         RebelSource[] sourceArray = sources;
         int count = sources.length;

         for(int i = 0; i < count; ++i) {
            RebelSource source = sourceArray[i];
            Collection<String> classNames = source.getAllPaths();
            Iterator it = classNames.iterator();

            while(it.hasNext()) {
               String className = (String)it.next();
               if (className.endsWith(".class")) {
                  // Strips the suffix and turns slashes into dots, e.g. "a/b/Foo.class" has length
                  // 13, minus 6 gives "a/b/Foo", which becomes "a.b.Foo".
                  className = className.substring(0, className.length() - ".class".length()).replace('/', '.');
                  rebelClasses.add(className);
               }
            }
         }
      }

      return rebelClasses;
   }

   /**
    * Returns the directory URL of the first mapped source that both accepts the name and has that
    * file on disk, else the given root.
    */
   public static URL getRootWithFile(URL root, String name) {
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
      if (sources != null) {
         RebelSource[] sourceArray = sources;
         int count = sources.length;

         for(int i = 0; i < count; ++i) {
            RebelSource source = sourceArray[i];
            if (source.acceptPath(name) && (new File(source.getDir(), name)).exists()) {
               try {
                  // A directory whose URL cannot be formed is passed over and the loop goes on to
                  // the next source.
                  return source.getDir().toURI().toURL();
               } catch (MalformedURLException e) {
               }
            }
         }
      }

      return root;
   }
}
