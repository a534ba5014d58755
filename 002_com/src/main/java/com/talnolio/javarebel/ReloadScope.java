/*
 * Keeps a per-thread stack of named scopes. Each scope records which owner-plus-member names were
 * defined, reloaded or pinpointed as changes during one step. enter pushes a scope and must be
 * paired with exit or leave on the same thread. leave runs the scope's exit action only on
 * success, while exit just drops it. runOnExit runs at once when no scope is open; otherwise it
 * replaces any earlier action of the innermost scope.
 */
package com.talnolio.javarebel;

import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public class ReloadScope {

  private static ThreadLocal<Deque<ReloadScope>> SCOPES = new ReloadScopeStackThreadLocal();
  private final String scopeName;

  private final Set<String> definedNames = new HashSet<String>();
  private final Set<String> reloadedNames = new HashSet<String>();
  private final Set<MemberKey> changes = new HashSet<MemberKey>();
  private Runnable onExit;

  public ReloadScope(String name) {
    this.scopeName = name;
  }

  public static void enter(String name) {
    SCOPES.get().push(new ReloadScope(name));
  }

  public static void exit() {
    SCOPES.get().pop();
  }

  public static void leave(boolean success) {
    ReloadScope remove = SCOPES.get().pop();
    if (success && remove.onExit != null) {
      remove.onExit.run();
    }
  }

  public static void runOnExit(Runnable runnable) {
    ReloadScope current = current();
    if (current == null) {
      runnable.run();
      return;
    }

    current.onExit = runnable;
  }

  public static boolean isCurrentScope(String scopeName) {
    ReloadScope current = current();
    return current != null &&
        scopeName != null && 
        scopeName.equals(current.scopeName);
  }

  public static ReloadScope current() {
    return SCOPES.get().peek();
  }

  /**
   * Pinpointed entries go to changes as MemberKeys and the rest to reloadedNames as owner+name
   * strings; entries not marked reloaded are also recorded as defined.
   */
  public void addDefinition(String owner, String name, boolean reloaded, boolean pinpoint) {
    if (pinpoint) {
      changes.add(new MemberKey(owner, name));
    } else {
      reloadedNames.add(owner + name);
    }
    if (!reloaded) {
      definedNames.add(owner + name);
    }
  }

  public boolean hasDefinition(String owner, String name) {
    return definedNames.contains(owner + name);
  }

  public boolean isReloaded(String owner, String name) {
    return reloadedNames.contains(owner + name);
  }

  public Set<MemberKey> getChanges() {
    return changes;
  }

}
