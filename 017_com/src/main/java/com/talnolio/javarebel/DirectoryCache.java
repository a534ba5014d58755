/*
 * Keeps a lazily built set of relative paths found under each directory, shared through a static
 * map of weak references so one live instance serves each dir. getSubdirs builds the set only
 * while the resource cache is switched on. On first use it registers a recursive file listener,
 * whose events call evict to drop the set. If registration fails or the watcher later fails, the
 * instance is marked disabled. The set sits behind a soft reference, so it may also be rebuilt
 * after memory pressure clears it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class DirectoryCache  {

  private static final RebelLog LOG = RebelLog.getInstance("Core-Virtual");

  private static final Map CACHES = new HashMap();

  /**
   * The class-level lock keeps two callers from creating separate instances for the same dir; a
   * cleared weak reference is simply replaced.
   */
  static synchronized DirectoryCache getInstance(File dir){
    DirectoryCache res = null;
    WeakReference ref = (WeakReference) CACHES.get(dir);
    if(ref != null) res = (DirectoryCache) ref.get();
    if(res == null){
      res = new DirectoryCache(dir);
      CACHES.put(dir, new WeakReference(res));
    }
    return res;
  }

  private final AccessControlContext accessContext;

  private final File dir;

  private SoftReference cachedSubdirs;

  private FileEventListener listener;

  private volatile boolean listening;

  private volatile boolean disabled;

  private DirectoryCache(File dir){
    this.dir = dir;
    // Captured at creation so that later file listings run under this access context, whichever
    // thread calls getSubdirs.
    this.accessContext = AccessController.getContext();
  }

  synchronized Set getSubdirs(){
    if ((!RebelEnvironment.isEnableTestHacks() && !RebelEnvironment.isResourceCache()))
      return null;

    if (ResourceIntegrationFactory.getInstance().isEnabled() && !disabled){
      if (!listening && this.dir.exists()){
        this.listener = new DirectoryCacheListener(this);

        if (!ResourceIntegrationFactory.getInstance().addFileListener(this.dir, WeakUtil.weak(this.listener))) {
          this.listener = null;
          this.disabled = true;
          // With disabled now true, the repeat call skips the listener branch and goes straight to
          // the threshold checks below.
          return getSubdirs();
        }

        // Set until a listener event clears it. A missing dir is tried again on a later call.
        this.listening = true;
      }
    } else if (!FrameRateMeter.isAboveThreshold() || !RebelEnvironment.isResourceCache()){
      evict();
      return null;
    }

    if(this.cachedSubdirs == null && !FrameRateMeter.isAboveThreshold())
      return null;

    Set res = null;
    if(this.cachedSubdirs != null) res = (Set) this.cachedSubdirs.get();
    if(res == null && FrameRateMeter.isAboveThreshold()){
      res = buildSubdirs(dir, true);
      this.cachedSubdirs = new SoftReference(res);
    }
    return res;
  }

  private Set buildSubdirs(File dir, boolean recursive){
    PerfTimer stopWatch = PerfTimer.createStopWatch("Dir.createResourceDirCache");
    LOG.info("Building cache for '{}'.", new Object[] { dir });

    try{
      Set res = new HashSet();

      // Directory listings go through FileUtil with the access context captured at construction.
      File[] files = FileUtil.listFilesRecursive(dir, IncludeAllFilter.INCLUDE_ALL, recursive, this.accessContext);
      String dirPrefix = dir.getAbsolutePath();
      if (!dirPrefix.endsWith(File.separator))
        dirPrefix += File.separator;
      int startIndex = dirPrefix.length();
      for(int i = 0; i < files.length; i++)
        res.add(files[i].getAbsolutePath().substring(startIndex).replace(File.separatorChar, '/') + '/');

      LOG.trace("Dir '{}' has the following subdirs cached {}", new Object[] { dir, res });

      return res;
    }finally{
      // createStopWatch may return null, so stop is called only when there is a timer.
      if (stopWatch != null)
        stopWatch.stop();
    }
  }

  synchronized void evict(){
    // Logs only when a set was actually cached.
    if (this.cachedSubdirs != null)
       LOG.info("Evict cache for '{}'.", new Object[] { this.dir });

    this.cachedSubdirs = null;
  }

  File getDir(){
    return this.dir;
  }

  void setListening(boolean listening){
    this.listening = listening;
  }

  void setDisabled(boolean disabled){
    this.disabled = disabled;
  }

  static RebelLog getLog(){
    return LOG;
  }
}
