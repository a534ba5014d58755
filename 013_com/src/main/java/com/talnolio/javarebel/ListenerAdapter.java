/*
 * MemberChecker that acts only on names. checkName sets the name on mutable resource entries and
 * ignores other entries. It accepts every member check and reports every member accessible.
 */
package com.talnolio.javarebel;

class ListenerAdapter implements MemberChecker {

  private final ChainedListener delegate;

  ListenerAdapter(ChainedListener chainedListener) {
    this.delegate = chainedListener;
  }

  public void checkName(ResourceEntry resource, String name) throws RebelException2 {
    if (resource instanceof MutableResourceEntry) {
      MutableResourceEntry mutable = (MutableResourceEntry)resource;
      mutable.setName(name);
    }
  }

  public void checkMember(ResourceEntry resource, MemberAccess member) throws RebelException2 {
  }

  public boolean isAccessible(ResourceEntry resource, MemberAccess member) {
    return true;
  }
}
