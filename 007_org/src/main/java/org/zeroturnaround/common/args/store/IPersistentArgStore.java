package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/**
 * An argument store that changes are written to.
 */
public interface IPersistentArgStore extends IArgStore {

  void apply(ArgChanges changes);

}
