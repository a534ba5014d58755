/*
 * Narrows a ZIP walk to one entry by exact name, forwarding it to a delegate and recording in
 * found whether it appeared; several entries with that name would each be forwarded.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

class SingleEntryHandler implements ZipEntryHandler {
  
  private final String          entryName;
  private final ZipEntryHandler delegate;
  
  private boolean found;
  
  public SingleEntryHandler(String entryName, ZipEntryHandler delegate) {
    this.entryName = entryName;
    this.delegate = delegate;
  }
  
  public void handle(InputStream in, ZipEntry entry) throws IOException {
    if (entryName.equals(entry.getName())) {
      found = true;
      delegate.handle(in, entry);
    }
  }
  
  public boolean isFound() {
    return found;
  }
}
