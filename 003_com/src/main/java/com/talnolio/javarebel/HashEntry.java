/*
 * A hash-chain entry whose key, hash and next link are final, so a chain is fixed once built,
 * while the volatile value can be replaced in place. hashCode XORs the key and value hashes, and
 * equals accepts any Map.Entry.
 */
package com.talnolio.javarebel;

import java.util.Map;

public class HashEntry implements Map.Entry {

  protected final Object key;
  protected volatile Object value;
  protected final int hash;
  protected final HashEntry next;

  HashEntry(int hash, Object key, Object value, HashEntry next) {
    this.value = value;
    this.hash = hash;
    this.key = key;
    this.next = next;
  }

  public Object getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }

  public Object setValue(Object value) {
    // setValue refuses null, but the constructor does not check, and equals and hashCode call
    // methods on value directly.
    if (value == null) {
      throw new NullPointerException();
    }

    Object oldValue = this.value;
    this.value = value;
    return oldValue;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Map.Entry)) {
      return false;
    }

    Map.Entry e = (Map.Entry)o;
    
    return key.equals(e.getKey()) && value.equals(e.getValue());
  }

  public int hashCode() {
    return key.hashCode() ^ value.hashCode();
  }

  public String toString() {
    return (new StringBuffer()).append(key).append("=").append(value).toString();
  }

}
