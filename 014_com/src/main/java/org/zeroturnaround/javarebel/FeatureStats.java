package org.zeroturnaround.javarebel;

/**
 * Holds which class features have changed during a class reload.
 */
public class FeatureStats {
  /**
   * Plain mutable holder with no synchronization. A new instance reports no super class or
   * interface change and zero auto-initialized fields.
   */
  private boolean superClassChanged;
  private boolean interfacesChanged;
  private int numAutoFieldInitializers;

  /**
   * Super class has changed.
   *
   * @return True if a super class has changed, false otherwise.
   */
  public boolean isSuperClassChanged() {
    return superClassChanged;
  }

  /**
   * Sets whether the super class has changed.
   *
   * @param superClassChanged Super class has changed.
   */
  public void setSuperClassChanged(boolean superClassChanged) {
    this.superClassChanged = superClassChanged;
  }

  /**
   * Implemented interfaces have changed.
   *
   * @return True if the set of implemented interfaces has changed, false otherwise.
   */
  public boolean isInterfacesChanged() {
    return interfacesChanged;
  }

  /**
   * Sets whether the implemented interfaces have changed.
   *
   * @param b Implemented interfaces have changed.
   */
  public void setInterfacesChanges(boolean b) {
    // Callers set this flag through setInterfacesChanges, while the getter is isInterfacesChanged.
    this.interfacesChanged = b;
  }

  /**
   * Returns the number of class fields that have been auto initialized, 0 by default.
   *
   * @return The number of class fields that have been auto initialized.
   */
  public int getNumAutoFieldInitializers() {
    return numAutoFieldInitializers;
  }

  /**
   * Sets the number of fields that have been auto initialized.
   *
   * @param n The number of fields that have been auto initialized.
   */
  public void setNumAutoFieldInitializers(int n) {
    // Stored as given; nothing rejects negative values.
    this.numAutoFieldInitializers = n;
  }
}
