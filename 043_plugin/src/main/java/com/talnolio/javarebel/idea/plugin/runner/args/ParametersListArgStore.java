/*
 * Adapts an IntelliJ ParametersList to the persistent argument store interface, rendering
 * arguments with the given formatter. apply writes only the additions of an ArgChanges, while the
 * lookup methods scan the list's current strings and rebuild matches through the target argument.
 */
package com.talnolio.javarebel.idea.plugin.runner.args;

import com.intellij.execution.configurations.ParametersList;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.args.store.IPersistentArgStore;

public class ParametersListArgStore implements IPersistentArgStore {
  private final ParametersList paramList;
  private final ArgFormatter formatter;

  public ParametersListArgStore(ParametersList paramList, ArgFormatter formatter) {
    this.paramList = paramList;
    this.formatter = formatter;
  }

  @Override
  public void apply(ArgChanges argChanges) {
    applyAdditions(argChanges);
  }

  /**
   * Each new string is inserted at index 0 unless an identical parameter is already present, so
   * additions land in reverse order ahead of existing ones: adding A then B to [X] gives [B, A,
   * X].
   */
  private void applyAdditions(ArgChanges changes) {
    for (IArgument arg : changes.additions) {
      String rendered = arg.asString(formatter);
      if (!paramList.hasParameter(rendered)) {
        paramList.addAt(0, rendered);
      }
    }
  }

  @Override
  public boolean contains(IArgument target) {
    return findFirst(target).isDefined();
  }

  @Override
  public Maybe<IArgument> findFirst(IArgument target) {
    // Scans in list order and returns the first match parsed by the target, or Maybe.none() when
    // nothing matches.
    for (String arg : paramList.getArray()) {
      if (target.matches(arg)) {
        return Maybe.some(target.fromString(arg));
      }
    }
    return Maybe.none();
  }

  @Override
  public List<IArgument> findAll(IArgument target) {
    // Collects every match in list order, giving an empty list when none match.
    List<IArgument> found = new ArrayList<IArgument>();
    for (String arg : paramList.getArray()) {
      if (target.matches(arg)) {
        found.add(target.fromString(arg));
      }
    }
    return found;
  }
}
