/*
 * Transaction step that empties the store by setting every value in the map to null.
 */
package com.talnolio.javarebel;

import java.util.Map;

class ClearTransformer extends ByteMapTransformer {

  final FileStore store;

  ClearTransformer(FileStore store) {
    this.store = store;
  }

  @Override
  public void transform(Map<String, byte[]> map) {
    for (String key : map.keySet()) {
      // Replacing the value of an existing key is not a structural change, so this is allowed
      // while iterating keySet; serialize then drops the nulls.
      map.put(key, null);
    }
  }

}
