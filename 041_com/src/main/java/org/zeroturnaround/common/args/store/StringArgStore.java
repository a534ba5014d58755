package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;

/**
 * Arguments kept as one command line string.
 */
public class StringArgStore implements ITransientArgStore<String> {

  private final String args;
  private final ArgFormatter formatter;
  private final boolean prepend;
  private final StringListArgStore list;

  /**
   * @param prepend whether additions go before the existing arguments rather than after them.
   */
  public StringArgStore(String args, ArgFormatter formatter, boolean prepend) {
    this.args = args;
    this.formatter = formatter;
    this.prepend = prepend;
    this.list = new StringListArgStore(Arg.split(args), formatter);
  }

  public String preview(ArgChanges changes) {
    return Arg.join(StringListArgStore.applyTo(Arg.split(args), changes, formatter, prepend));
  }

  public boolean contains(IArgument target) {
    return list.contains(target);
  }

  public Maybe<IArgument> findFirst(IArgument target) {
    return list.findFirst(target);
  }

  public List<IArgument> findAll(IArgument target) {
    return list.findAll(target);
  }
}
