package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.IArgument;

/**
 * A place where JVM arguments are kept.
 */
public interface IArgStore {

  boolean contains(IArgument target);

  Maybe<IArgument> findFirst(IArgument target);

  List<IArgument> findAll(IArgument target);

}
