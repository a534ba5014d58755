package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;

/**
 * Arguments kept as a list of strings. Removals drop every matching argument, additions are appended.
 */
public class StringListArgStore implements ITransientArgStore<List<String>> {

  private final List<String> args;
  private final ArgFormatter formatter;

  public StringListArgStore(List<String> args, ArgFormatter formatter) {
    this.args = args;
    this.formatter = formatter;
  }

  public List<String> preview(ArgChanges changes) {
    return applyTo(new ArrayList<String>(args), changes, formatter, false);
  }

  /**
   * Removes from the list the arguments that match any change and adds the additions, at the front
   * or at the end.
   */
  static List<String> applyTo(List<String> args, ArgChanges changes, ArgFormatter formatter, boolean prepend) {
    List<IArgument> all = changes.all();
    for (Iterator<String> it = args.iterator(); it.hasNext();) {
      String arg = it.next();
      for (IArgument change : all) {
        if (change.matches(arg)) {
          it.remove();
          break;
        }
      }
    }
    List<String> added = new ArrayList<String>();
    for (IArgument addition : changes.additions) {
      added.add(addition.asString(formatter));
    }
    args.addAll(prepend ? 0 : args.size(), added);
    return args;
  }

  public boolean contains(IArgument target) {
    return findFirst(target).isDefined();
  }

  public Maybe<IArgument> findFirst(IArgument target) {
    for (String arg : args) {
      if (target.matches(arg))
        return Maybe.some(target.fromString(arg));
    }
    return Maybe.none();
  }

  public List<IArgument> findAll(IArgument target) {
    List<IArgument> found = new ArrayList<IArgument>();
    for (String arg : args) {
      if (target.matches(arg))
        found.add(target.fromString(arg));
    }
    return found;
  }
}
