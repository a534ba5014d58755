package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/**
 * An argument store that shows the result of changes without keeping them.
 */
public interface ITransientArgStore<T> extends IArgStore {

  T preview(ArgChanges changes);

}
