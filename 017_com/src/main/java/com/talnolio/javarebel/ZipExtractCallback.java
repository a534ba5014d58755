/*
 * Handles each archive entry for incremental extraction. It records the entry's timestamp in the
 * new map and writes the file only when that timestamp is unknown or differs from the one in the
 * previous run's map.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;

final class ZipExtractCallback implements EntryHandler {

  final Map entries;
  final Map previous;
  final File targetDir;

  ZipExtractCallback(Map entries, Map previous, File targetDir){
    this.entries = entries;
    this.previous = previous;
    this.targetDir = targetDir;
  }

  public void handleEntry(InputStream in, ZipEntry entry) throws IOException {
    String name = entry.getName();
    Long entryTimeObject = null;
    //millis can be -1 in some cases
    long entryTime = entry.getTime();
    // A time of -1 is stored as null, so such entries are extracted on every run.
    if(entryTime != -1){
      entryTimeObject = Long.valueOf(entryTime);
    }
    entries.put(name, entryTimeObject);
    if(entryTimeObject == null || !entryTimeObject.equals(previous.get(name))){
      try{
        RebelFileUtil.extractFile(in, name, entry.isDirectory(), targetDir);
      }catch(IOException e){
        ZipExtractor.getLog().errorEcho("Could not write file '" + new File(targetDir, name) + "'", e);
        // Storing null after a failed write makes the next run extract this entry again.
        entries.put(name, null);
      }
    }
  }

}
