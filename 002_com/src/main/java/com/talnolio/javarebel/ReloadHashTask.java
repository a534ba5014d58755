/*
 * Background job that hashes every class resource listed by a ClassChange and stores the resulting
 * CachedClassInfo list on the module group. ClassHashingService.scheduleHashing creates it after
 * taking one semaphore permit. run gives that permit back in finally on every path, including the
 * early returns.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import com.talnolio.reload.ReloadModuleGroup;

class ReloadHashTask
    implements Runnable {

  final ReloadModuleGroup source;
  final ClassChange reloadRequest;

  ReloadHashTask(ReloadModuleGroup source, ClassChange reloadRequest) {
    this.source = source;
    this.reloadRequest = reloadRequest;
  }

  public void run() {
    try {
      if (source.isDisposed()) {
        return;
      }

      List<CachedClassInfo> classInfos = new ArrayList<CachedClassInfo>();
      ClassRemapper classCache = new ClassRemapper(reloadRequest.getName(), source);
      for (String resourceName : reloadRequest.getExceptions()) {
        byte[] classBytes = ClassHashingService.readClassBytes(source, resourceName);
        // If any listed resource can't be read, the task stops without storing anything for this
        // change.
        if (classBytes == null) {
          return;
        }
        CachedClassInfo reloadHashInfo = ClassHashingService.hashClass(classBytes, classCache);
        if (reloadHashInfo != null) {
          classInfos.add(reloadHashInfo);
        }
      }

      if (classInfos != null) {
        source.setInnerClasses(reloadRequest.getPackagePath(), classInfos);
      }
    } finally {
      ClassHashingService.concurrencyLimit.release();
    }
  }
}
