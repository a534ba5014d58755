/*
 * Empties a FileStore by setting every key's value to null, which serialize then leaves out of the
 * written file.
 */
package com.talnolio.javarebel;

import java.util.Map;

class ClearEntriesTransaction extends AbstractDumper {
  final FileStore fileStore;
  
  ClearEntriesTransaction(FileStore store) {
    fileStore = store;
  }

  public void apply(Map map) {
    for (java.util.Iterator i = map.keySet().iterator(); i.hasNext();) {
      // Replacing the value of an existing key is not a structural change, so it is allowed while
      // iterating the key set.
      map.put(i.next(), null);
    }
  }
}
