/*
 * Keeps a record for each registered open resource under a weak identity key that is queued once
 * the resource is collected. Closing removes the record. ReferenceQueuePoller passes queued keys
 * to reportAndRemove, which logs the creation trace as an unclosed resource, and
 * OpenResourceReporter lists the live records periodically. Both run on daemon threads started by
 * WeakResourceKey's static initializer.
 */
package com.talnolio.javarebel;

import java.io.FileDescriptor;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class ResourceLeakRegistry {

  private static final Logger2 LOG = Logger2.getLogger("Core");
  
  private static final Map<WeakResourceKey, ResourceRecord> registry = Collections.synchronizedMap(new HashMap<WeakResourceKey, ResourceRecord>());
  
  public static void register(Object res, String msg, Throwable trace) {
    register(res, null, msg, trace);
  }
  
  /**
   * Only keys made here are tied to the queue; the lookup key in handleClose is not, but both hash
   * by identity, so it matches while the resource is reachable.
   */
  public static void register(Object res, FileDescriptor fd, String msg, Throwable trace) {
    if (MonitorUtil.isActive("REBEL_PROFILER")) {
      LOG.info(MiscUtil.identityToString(res)+" with message : '"+msg+"', created at", trace);
    }
    registry.put(new WeakResourceKey(res, true), new ResourceRecord(msg, fd, trace));
  }
  
  public static void handleClose(Object res) {
    registry.remove(new WeakResourceKey(res));
  }
  
  /**
   * A record with a descriptor is reported only while that descriptor is still valid; records
   * without one are always reported.
   */
  static void reportAndRemove(WeakResourceKey key) {
    ResourceRecord record = registry.remove(key);
    if (record != null && record.isValid()) {
      LOG.errorToConsole(record.message, record.trace);
    }
  }
  
  static void dumpOpenResources() {
    Map<WeakResourceKey, ResourceRecord> copy = new HashMap<WeakResourceKey, ResourceRecord>();
    // Copies under the map's own lock, as iterating a synchronized map requires; logging then runs
    // on the copy without the lock.
    synchronized (registry) {
      copy.putAll(registry);
    }
    LOG.info("Total unclosed resource refs: {}", copy.size());
    for (Map.Entry<WeakResourceKey, ResourceRecord> rec : copy.entrySet()) {
      Object obj = rec.getKey().get();
      // Skips keys whose resource is gone or already queued for reportAndRemove.
      if (!rec.getKey().isEnqueued() && obj != null) {
        LOG.info("Open resource: {}", rec.getValue().message, rec.getValue().trace);
      }
    }
  }
  
  static void startDaemon(Runnable r) {
    SecurityController.doWithoutSecurityManager(new LeakManagerThreadStarter(r));
  }
  
  static Runnable createQueuePoller(ReferenceQueue<Object> refQueue) {
    return new ReferenceQueuePoller(refQueue);
  }
  
  static Runnable createReporter() {
    return new OpenResourceReporter();
  }
}
