/*
 * Supplies a new IntermediateCollector on each run, for callers needing a PrivilegedAction.
 */
package com.talnolio.reload;

import java.security.PrivilegedAction;

final class CollectorFactory implements PrivilegedAction {
  public IntermediateCollector create() {
    return new IntermediateCollector();
  }

  @Override
  public Object run() {
    return create();
  }
}
