/*
 * Wraps a KeyValue so holders hash and compare by that key alone; two holders with null keys are
 * equal and both hash to 0.
 */
package com.talnolio.javarebel;

public class KeyHolder extends BaseWrapper {

  private KeyValue key;

  protected KeyHolder(boolean trim, KeyValue key) {
    super(trim);
    this.key = key;
  }

  public KeyValue getKey() {
    return key;
  }

  public int hashCode() {
    return key != null ? key.hashCode() : 0;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof KeyHolder)) {
      return false;
    }
    KeyHolder other = (KeyHolder) obj;
    if (key == null) {
      return other.getKey() == null;
    } else {
      return key.equals(other.getKey());
    }
  }

}
