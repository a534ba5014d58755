/*
 * Ties a module group to a weakly held class loader, so the group can be disposed once the loader
 * is garbage collected.
 */
package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Timer;

final class GroupReference extends WeakReference<ClassLoader> {

  final ReloadModuleGroup group;

  public GroupReference(ClassLoader loader, ReloadModuleGroup group) {
    super(loader, queue);
    this.group = group;
  }

  static final ReferenceQueue<ClassLoader> queue = new ReferenceQueue<ClassLoader>();

  static {
    // Daemon timer thread: the first run comes after 30 s, then one every 15 s.
    new Timer("GroupPoller", true).scheduleAtFixedRate(new QueueCleanupTask(), 30000, 15000);
  }
}
