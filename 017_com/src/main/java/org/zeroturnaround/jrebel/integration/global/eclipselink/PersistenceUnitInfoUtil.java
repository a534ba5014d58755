package org.zeroturnaround.jrebel.integration.global.eclipselink;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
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

/**
 * Contains methods needed to support EclipseLink integration.
 */
public class PersistenceUnitInfoUtil {

  private static final PathFilter classFilePathFilter = new ClassFilePathFilter();
  private static final ResourceByteFilter entityClassFilter = new EntityClassFilter();

  /**
   * Builds JRebel watcher for provided URL.
   * 
   * @param url
   *          a rootUrl for PersistenceUnitInfo
   * @return watcher combining the directory and rebel.xml sources
   */
  public static Watcher buildWatcher(URL url)  {
    List watchers = new ArrayList();
    if(ResourceUtils.isFileURL(url)) {
      File jarOrDir = ResourceUtils.getFile(url);
      // Only a directory root gets its own watcher. Jar files and non-file URLs are watched only
      // through their rebel.xml sources.
      if(jarOrDir.isDirectory()) {
        watchers.add(DirWatcher.make(jarOrDir, classFilePathFilter, entityClassFilter, true));
      }
    }
    // rebel.xml
    RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
    if(rebelSources != null) {
      for(RebelSource rebelSource : rebelSources) {
        // Each rebel.xml directory is watched only for class files that this source itself
        // accepts.
        watchers.add(DirWatcher.make(rebelSource.getDir(), MultiPathFilter.make(new PathFilter[] {classFilePathFilter, new RebelSourcePathFilter(rebelSource)}), entityClassFilter, true));
      }
    }
    // The list may be empty when the URL is neither a directory nor mapped by rebel.xml.
    return MultiWatcher.make(watchers);
  }

  /**
   * Extracts classes that were declared in rebel.xml
   * 
   * @param url
   *          jar or dir for PersistenceUnitInfo
   * @return set of class names
   */
  public static Set getRebelClasses(URL url) {
    Set rebelClasses = new HashSet();

    RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
    if(rebelSources != null) {
      for(RebelSource rs : rebelSources) {
        for(Iterator i = rs.getAllPaths().iterator(); i.hasNext();) {
          String path = (String) i.next();
          if(path.endsWith(".class")) {
            // Drops the six-character ".class" suffix and turns slashes into dots, e.g.
            // "com/a/B.class" becomes "com.a.B".
            rebelClasses.add(path.substring(0, path.length() - 6).replace('/', '.'));
          }
        }
      }
    }
    return rebelClasses;
  }

  /**
   * Returns root url with provided file name.
   * 
   * @param url
   *          input url
   * @param file
   *          file name to search
   * @return root url with provided file name.
   */
  public static URL getRootWithFile(URL url, String file) {
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
    URL foundUrl = null;
    if(sources != null) {
      for(int i = 0; i < sources.length; i++) {
        RebelSource rs = sources[i];
        // The first source that both accepts the path and has the file on disk wins.
        if(rs.acceptPath(file) && new File(rs.getDir(), file).exists()) {
          try {
            // If this URL is malformed, the exception is ignored and the search moves on to the
            // next source.
            foundUrl = rs.getDir().toURI().toURL();
            break;
          } catch(MalformedURLException e) {
          }
        }
      }
    }
    // Falls back to the input URL when no source holds the file.
    return foundUrl != null ? foundUrl : url;
  }

}
