/*
 * Works out which files must be added, changed or deleted on the server by comparing the hash list
 * the server sent with the project's managed local files. The response is read as lines holding a
 * 32-character hash, one separator character and a path; lines before the first blank line are
 * classpath entries and lines after it are web entries. Each local file is matched against the map
 * for its resource type and its entry is removed on a match, so whatever is left in the maps
 * exists only remotely and is turned into deletions. As a side effect, the project's hash cache is
 * rebuilt from the local hashes.
 */
package com.talnolio.jrebel.remoting.io;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for constructing file synchronization list.
 */
public class Synchronizer {
  private Synchronizer() {
  }

  public static Map<String, RebelAction> synchronize(Transaction transaction, InputStream in) {
    Map<String, String> classpathHashes = new HashMap<String, String>();
    Map<String, String> webHashes = new HashMap<String, String>();

    readHashes(classpathHashes, webHashes, in, transaction);

    transaction.getLogger().debug("CP: " + classpathHashes.toString());
    transaction.getLogger().debug("WEB: " + webHashes.toString());

    return buildSyncList(classpathHashes, webHashes, transaction);
  }

  /** The actions of {@link #synchronize}, as a list. */
  public static List<RebelAction> synchronizeList(Transaction transaction, InputStream in) {
    // The list order follows the HashMap and is unspecified.
    return new ArrayList<RebelAction>(synchronize(transaction, in).values());
  }

  /** Reads hashes from HTTP response and converts them to Map for fast lookups **/
  private static void readHashes(Map<String, String> cpHashes, Map<String, String> webHashes, InputStream in, Transaction transaction) {
    boolean isClasspath = true;

    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

    Logger log = transaction.getLogger();

    String line;
    try {
      while ((line = reader.readLine()) != null) {
        log.debug(line);

        // There's an empty break dividing between classpath hashes and web hashes
        if (line.trim().length() == 0) {
          // Once the first blank line is seen, every later line goes to the web map; further blank
          // lines change nothing.
          isClasspath = false;
          continue;
        }

        // Index 32 is skipped as the separator, so a line of a 32-character hash, a space and
        // "WEB-INF/web.xml" yields the filename "WEB-INF/web.xml". A non-blank line shorter than
        // 33 characters throws StringIndexOutOfBoundsException, which is not caught here. If a
        // path repeats, the later line's hash overwrites the earlier one.
        String hash = line.substring(0, 32);
        String filename = line.substring(33);

        if (isClasspath) {
          cpHashes.put(filename, hash);
        } else {
          webHashes.put(filename, hash);
        }
      }
    } catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_IO_EXCEPTION, "Error reading server response", e);
    } finally {
      // Closing the reader also closes the caller's stream.
      IoUtil.closeStream(reader);
    }
  }

  /** Constructs synchronization list **/
  private static Map<String, RebelAction> buildSyncList(Map<String, String> cpHashes, Map<String, String> webHashes, Transaction transaction) {
    Map<String, RebelFile> localFiles = transaction.getProject().getManagedFiles();
    transaction.getLogger().debug("Local files: " + localFiles.keySet());
    Map<String, RebelAction> syncList = new HashMap<String, RebelAction>();

    Map<String, String> hashCache = transaction.getProject().getHashCache();
    // The cache is emptied first so it holds only the hashes computed in this run, keyed by local
    // source path.
    hashCache.clear();

    for (Map.Entry<String, RebelFile> entry : localFiles.entrySet()) {
      RebelFile localFile = entry.getValue();
      String localHash = localFile.getSource().getHash();
      hashCache.put(localFile.getSource().getPath(), localHash);
      Map<String, String> remoteHashes = localFile.resType == ResType.classpath ? cpHashes : webHashes;
      // Remove, not get: entries matched here must not be seen later by addRemovedFiles as
      // remote-only files.
      String remoteHash = remoteHashes.remove(localFile.remotePath);
      // A missing remote entry means the file is new, equal hashes mean no action, and differing
      // hashes mean the file was modified.
      if (remoteHash != null) {
        // If the file exists remotely and has a different hash..
        if (!localHash.equals(remoteHash)) {
          transaction.getLogger().debug("Changed file: " + localFile.remotePath + "; local: " + localHash + " remote: " + remoteHash);
          syncList.put(entry.getKey(), new RebelAction(localFile, OpType.fileModified));
        }
      } else {
        transaction.getLogger().debug("new file:" + localFile.remotePath);
        syncList.put(entry.getKey(), new RebelAction(localFile, OpType.fileAdded));
      }
    }

    Configuration conf = transaction.getProject().getConf();
    // The returned counter is passed on so deletion keys stay unique across both maps: two
    // classpath deletions take "#del0" and "#del1", and web deletions start at "#del2".
    int i = addRemovedFiles(syncList, cpHashes, ResType.classpath, conf, 0);
    addRemovedFiles(syncList, webHashes, ResType.web, conf, i);
    return syncList;
  }

  /** Scans remote hashes and add them to syncList if they're no longer present locally. **/
  private static int addRemovedFiles(Map<String, RebelAction> syncList, Map<String, String> hashes, ResType type, Configuration conf, int i) {
    for (String filename : hashes.keySet()) {
      // Remote-only files that the configuration does not treat as managed are left out and stay
      // on the server.
      if (conf.isManagedResource(filename, type)) {
        // This is the file previously deployed by JRebel, but no longer available locally.
        RebelFile remoteFile = new RebelFile(null, filename, type);
        syncList.put("#del" + (i++), new RebelAction(remoteFile, OpType.fileDeleted));
      }
    }

    return i;
  }
}
