package com.talnolio.jrebel.conf.bus;

/**
 * A choice of the configuration wizard (an IDE, a server, a Java version, ...): an id that the
 * configuration stores and a label that the user sees.
 */
public class Item {

  private final String id;
  private final String label;

  public Item(String id, String label) {
    this.id = id;
    this.label = label;
  }

  public String getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Item)) {
      return false;
    }
    Item other = (Item) o;
    return id.equals(other.id) && label.equals(other.label);
  }

  @Override
  public int hashCode() {
    return 31 * id.hashCode() + label.hashCode();
  }

  /** The label, as list boxes show it. */
  @Override
  public String toString() {
    return label;
  }
}
