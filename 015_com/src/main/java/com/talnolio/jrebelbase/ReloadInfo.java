/*
 * Immutable result of a reload lookup: the module and class to use, plus a slot array whose length
 * is the flags value passed in.
 */
package com.talnolio.jrebelbase;

import com.talnolio.reload.ReloadModule;

public class ReloadInfo {
  public final ReloadModule loader;
  public final Class<?> type;
  public final ObjectClassPair[] slots;

  public ReloadInfo(ReloadModule loader, Class<?> type, int flags) {
    this.loader = loader;
    this.type = type;
    this.slots = new ObjectClassPair[flags];
  }
}
