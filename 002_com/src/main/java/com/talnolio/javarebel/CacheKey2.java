package com.talnolio.javarebel;

/**
 * Key of the CBP disk cache: the string that CbpCache builds from the processor, its context and
 * the class bytes. Keys with the same string are equal.
 */
class CacheKey2 {
  private final String value;

  CacheKey2(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CacheKey2 && value.equals(((CacheKey2) o).value);
  }
}
