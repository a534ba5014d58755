package com.talnolio.javarebel;

/**
 * A method reference of a class (owner in slash form, name, descriptor, interface flag), as kept in
 * the instrumented and excluded reference sets of a ClassChange. Equal when all four parts are.
 */
public final class Dependency {
  private final String owner;
  private final String name;
  private final String desc;
  private final boolean itf;

  public Dependency(String owner, String name, String desc, boolean itf) {
    this.owner = owner;
    this.name = name;
    this.desc = desc;
    this.itf = itf;
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return desc;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Dependency)) {
      return false;
    }
    Dependency other = (Dependency) o;
    return itf == other.itf && owner.equals(other.owner) && name.equals(other.name) && desc.equals(other.desc);
  }

  @Override
  public int hashCode() {
    int result = owner.hashCode();
    result = 31 * result + name.hashCode();
    result = 31 * result + desc.hashCode();
    return 31 * result + (itf ? 1 : 0);
  }
}
