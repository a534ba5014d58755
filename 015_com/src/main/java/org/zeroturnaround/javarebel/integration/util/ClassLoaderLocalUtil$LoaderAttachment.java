package org.zeroturnaround.javarebel.integration.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

/**
 * A binding context for the classloader, as well as a holder for all the objects
 * that need to listen to its destruction.
 */
class ClassLoaderLocalUtil$LoaderAttachment implements ClassLoaderDestructionListener {
  /** List of the listeners and processors bound to this loader. */
  final List<Object> items = Collections.synchronizedList(new ArrayList<Object>(1));
  /** Whether the classloader was destroyed or not. */
  volatile boolean destroyed = false;

  /** Adds a reference from a bound processor/listener to this object. */
  public void addReference(Object element) {
    // Adapters hold this attachment and the attachment holds them, so neither is released by the
    // map's weak value. Only onDestroy's clear breaks the link.
    items.add(element);
  }

  /*
   * @see org.zeroturnaround.javarebel.ClassLoaderDestructionListener#onDestroy(java.lang.ClassLoader)
   */
  @Override
  public void onDestroy(ClassLoader loader) {
    //mark as destroyed first, so the bound adapters unregister themselves
    destroyed = true;
    //drop the strong refs to the bound processors/listeners
    items.clear();
    //forget this attachment as the class loader is destroyed
    ClassLoaderLocalUtil.failedAttachements.remove(this);
  }
}
