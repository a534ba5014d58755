/*
 * Maps CacheKey2 to index text with getValue and back with its String constructor.
 */
package com.talnolio.javarebel;

public class StringKeyConverter implements KeyConverter<CacheKey2> {

  @Override
  public CacheKey2 parseKey(String key) {
    return new CacheKey2(key);
  }

  @Override
  public String formatKey(CacheKey2 key) {
    return key.getValue();
  }

}
