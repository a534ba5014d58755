/*
 * Package-private store of stack traces captured when a ZipFile is opened and when it is closed.
 */
package com.talnolio.jrebelbase;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipFile;

class ZipFileTraces {

  private ZipFileTraces() {
  }

  /**
   * Weak keys let an entry disappear once its ZipFile is garbage collected; the synchronized
   * wrapper serializes puts and gets from different threads.
   */
  final static Map<ZipFile, StackTraceElement[]> openTraces = Collections.synchronizedMap(new WeakHashMap<ZipFile, StackTraceElement[]>());
  final static Map<ZipFile, StackTraceElement[]> closeTraces = Collections.synchronizedMap(new WeakHashMap<ZipFile, StackTraceElement[]>());

}
