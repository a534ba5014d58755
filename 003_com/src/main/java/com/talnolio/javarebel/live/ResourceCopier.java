/*
 * Brings a target directory in line with a new set of resources by comparing each entry with the
 * entry at the same path in an older set. Every path in the new lookup is visited once.
 * Directories are created and queued for a timestamp update. New files are written with the new
 * timestamp, and changed files are rewritten. Unchanged files are rewritten only when
 * copyOldResourceTimes asks for the old timestamp. Directory times are applied together through
 * TimestampUpdater after all the file writes.
 */
package com.talnolio.javarebel.live;

import com.talnolio.javarebel.FileUtils;
import com.talnolio.javarebel.ResourceEntry;
import com.talnolio.javarebel.ResourceLookup;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.TimestampUpdater;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ResourceCopier {

  /**
   * Paths that exist only in oldSource are never visited, so nothing is deleted from targetDir;
   * newSource must return an entry for each path it lists.
   */
  public static void syncResources(ResourceLookup newSource,
      File targetDir,
      boolean copyOldResourceTimes,
      ResourceLookup oldSource) {

    Map dirsToUpdateTime = new HashMap();

    for (Iterator it = newSource.getAllEntries().iterator(); it.hasNext();) {
      String path = (String) it.next();
      ResourceEntry oldEntry = oldSource.findEntry(path);
      ResourceEntry newEntry = newSource.findEntry(path);
      if (newEntry.isDirectory()) {
        File dir = new File(targetDir, path);
        if (!dir.exists()) {
          if (!dir.mkdirs()) {
            throw new IllegalStateException("could not create directory '" + dir + "'");
          }
        }
        // A directory keeps the old set's timestamp when it existed there, and otherwise takes the
        // new one.
        long copyTime = oldEntry != null
            ? oldEntry.lastModified()
            : newEntry.lastModified();
        // The timestamp is deferred rather than set here because writing files into the directory
        // later in the loop would change its modification time.
        dirsToUpdateTime.put(dir, new Long(copyTime));
        continue;
      }

      byte[] newBytes = newEntry.getBytes();
      byte[] oldBytes = oldEntry != null
          ? oldEntry.getBytes()
          : null;

      // This covers both a path missing from oldSource and an old entry whose getBytes returned
      // null; either way the file is treated as new and stamped with the new entry's time.
      if (oldBytes == null) {
        if (RebelLogger.isEnabled()) RebelLogger.log("Resource '" + path + "' is new.");
        try {
          FileUtils.writeBytesToFile(newBytes, path, targetDir).setLastModified(newEntry.lastModified());
        } catch (IOException e) {
          RebelLogger.echo("JRebel: Could not write file '" + path + "' to the directory '" + targetDir + "'.");
        }
        continue;
      }

      // The comparison is byte for byte, so an entry that differs only in its timestamp counts as
      // unchanged.
      if (Arrays.equals(oldBytes, newBytes)) {
        if (RebelLogger.isEnabled()) RebelLogger.log("Resource '" + path + "' is unchanged.");
        if (copyOldResourceTimes) {
          try {
            FileUtils.writeBytesToFile(newBytes, path, targetDir).setLastModified(oldEntry.lastModified());
          } catch (IOException e) {
            RebelLogger.echo("JRebel: Could not write file '" + path + "' to the directory '" + targetDir + "'.");
          }
        }
      } else {
        if (RebelLogger.isEnabled()) RebelLogger.log("Resource '" + path + "' has been modified.");
        try {
          // A modified file is written without setLastModified, so it keeps the time of this
          // write; write failures are only echoed and the loop goes on, whereas a directory that
          // cannot be created throws.
          FileUtils.writeBytesToFile(newBytes, path, targetDir);
        } catch (IOException e) {
          RebelLogger.echo("JRebel: Could not write file '" + path + "' to the directory '" + targetDir + "'.");
        }
      }
    }

    TimestampUpdater.update(dirsToUpdateTime);
  }

}
