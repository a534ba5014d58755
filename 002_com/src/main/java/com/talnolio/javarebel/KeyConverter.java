/*
 * Converts cache keys to and from the text stored in index lines.
 */
package com.talnolio.javarebel;

public interface KeyConverter<K> {

  K parseKey(String keyString);

  String formatKey(K key);

}
