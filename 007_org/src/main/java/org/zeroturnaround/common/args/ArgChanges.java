package org.zeroturnaround.common.args;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments to add to and remove from a JVM command line.
 */
public class ArgChanges {

  public final List<IArgument> additions = new ArrayList<IArgument>();
  public final List<IArgument> removals = new ArrayList<IArgument>();

  public static ArgChanges addOne(IArgument arg) {
    ArgChanges changes = new ArgChanges();
    changes.add(arg);
    return changes;
  }

  public ArgChanges add(IArgument arg) {
    additions.add(arg);
    return this;
  }

  public ArgChanges remove(IArgument arg) {
    removals.add(arg);
    return this;
  }

  public ArgChanges merge(ArgChanges other) {
    additions.addAll(other.additions);
    removals.addAll(other.removals);
    return this;
  }

  public boolean hasAdditions() {
    return !additions.isEmpty();
  }

  /**
   * @return the additions followed by the removals.
   */
  public List<IArgument> all() {
    List<IArgument> all = new ArrayList<IArgument>(additions);
    all.addAll(removals);
    return all;
  }

  public String toString() {
    return "ArgChanges{additions=" + additions + ", removals=" + removals + "}";
  }
}
