/*
 * Persists class bytes in a directory using an append-only data file and a text index of
 * key;offset;length lines; the index is loaded into a map when the cache is opened. open takes an
 * exclusive lock on the data file without blocking and returns null if another holder has it.
 * Writes append the bytes at the current data size, append an index line, and force both files to
 * disk only when ten seconds have passed since the last flush. Reads look up the offset and read
 * that byte range directly. A closed channel disables the cache, while other I/O errors disable it
 * and delete both files.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Implements file based cache.
 */
public class FileClassCache implements ClassCacheStore {

  private static final BootLogs LOG = BootLogs.getInstance("ClassCache");

  private static final String DATA_FILE_NAME = "classcache.b";

  private static final String INDEX_FILE_NAME = "classcache.i";

  private final File directory;

  /**
   * Maps each key to where its bytes live; guarded by this object's monitor, which write holds and
   * read takes only for the lookup.
   */
  private final Map<String, CacheEntry> index;

  private final FileChannel dataChannel;

  private final FileChannel indexChannel;

  /**
   * Next free offset in the data file, where the next entry is appended.
   */
  private long dataSize = 0;

  /**
   * Volatile so the unsynchronized check in read sees a disable from another thread; once set it
   * is never cleared.
   */
  private volatile boolean disabled;

  /**
   * Starts at construction, so the first forced flush comes at least ten seconds after open.
   */
  private long lastFlushTime = System.currentTimeMillis();

  /**
   * Initializes the class cache.
   */
  private FileClassCache(File directory, FileChannel dataChannel) throws Exception {
    this.directory = directory;
    this.dataChannel = dataChannel;
    dataSize = dataChannel.size();
    // An empty data file means a new cache, so any stale index is deleted; the marker byte
    // occupies offset 0, so entries start at offset 1.
    if (dataSize == 0) {
      FileUtil2.deleteFile(new File(directory, INDEX_FILE_NAME));
      // write a marker byte at the start of classcache.b
      writeMarkerByte(dataChannel);
      LOG.info("Creating new class cache");
    }
    File indexFile = openOrCreateFile(directory, INDEX_FILE_NAME);
    StopWatch stopWatch = PerfTimer.start("cdc#raReadI");
    try {
      // Reads all existing index lines before the index channel is opened for appending.
      this.index = readIndex(indexFile);
    } finally {
      stopWatch.stop();
    }
    this.indexChannel = (new RandomAccessFile(indexFile, "rw")).getChannel();
    // Positioned at the end so every index write appends after the lines already read.
    indexChannel.position(indexChannel.size());
    LOG.info("Used index size: " + indexChannel.size() + " and data size: " + dataSize);
  }

  private void writeMarkerByte(FileChannel c) throws IOException {
    byte[] b = new byte[] {'a'};
    ByteBuffer buffer = ByteBuffer.wrap(b);
    // Written at absolute position 0, which leaves the channel position unchanged.
    c.write(buffer, 0);
    dataSize += b.length;
  }

  private static File openOrCreateFile(File directory, String name) throws IOException {
    File file = new File(directory, name);
    if (!file.exists()) {
      file.createNewFile();
    }
    return file;
  }

  private void invalidate() {
    LOG.info("Invalidate cache from '{}'", directory);
    // Set before deleting, so later reads and writes return early.
    disabled = true;
    deleteCacheFiles(directory);
  }

  private static void deleteCacheFiles(File directory) {
    FileUtil2.deleteFile(new File(directory, DATA_FILE_NAME));
    FileUtil2.deleteFile(new File(directory, INDEX_FILE_NAME));
  }

  public static FileClassCache open(File directory) {
    try {
      File dataFile = openOrCreateFile(directory, DATA_FILE_NAME);
      FileChannel dataChannel = (new RandomAccessFile(dataFile, "rw")).getChannel();
      // Does not block; a null result means the lock is held elsewhere.
      FileLock lock = dataChannel.tryLock();
      if (lock == null) {
        // the data file is locked by another process
        dataChannel.close();
        return null;
      }
      try {
        return new FileClassCache(directory, dataChannel);
      } catch (Exception e) {
        // Closing the channel also releases the lock before the failure is handled below.
        dataChannel.close();
        throw e;
      }
    } catch (Exception e) {
      LOG.error("Failed to initialize class cache", e);
      // Any failure, including an unparsable index, deletes both files so the next open starts
      // from an empty cache.
      deleteCacheFiles(directory);
      return null;
    }
  }

  private Map<String, CacheEntry> readIndex(File indexFile) throws IOException {
    Map<String, CacheEntry> map = new HashMap<String, CacheEntry>();
    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), Charset.forName("UTF-8")));
    try {
      String ln;
      while ((ln = br.readLine()) != null) {
        // A line such as k;1;40 gives offset 1 and length 40; a line with too few fields or
        // non-numeric numbers throws, which makes open discard the cache. A key that appears twice
        // keeps the entry from its last line.
        String[] split = ln.split(";");
        String key = split[0];
        long offset = Long.parseLong(split[1]);
        int length = Integer.parseInt(split[2]);
        map.put(key, new CacheEntry(offset, length));
      }
    } finally {
      StreamUtil.closeQuietly(br);
    }
    return map;
  }

  @Override
  public byte[] read(ClassCacheKey key) throws IOException {
    if (disabled) {
      return null;
    }

    CacheEntry entry;
    // Only the map lookup is synchronized; the positional read below does not move the channel
    // position.
    synchronized (this) {
      entry = index.get(key.getKey());
    }
    if (entry == null) {
      return null;
    }

    byte[] buffer = new byte[entry.length];
    StopWatch stopWatch = PerfTimer.start("cdc#raReadD");
    try {
      int read = dataChannel.read(ByteBuffer.wrap(buffer), entry.offset);
      // A short read, such as a file truncated before offset plus length, means the data no longer
      // matches the index.
      if (read != entry.length) {
        invalidate();
        return null;
      }
      return buffer;
    } catch (ClosedByInterruptException e) {
      disabled = true;
      LOG.info("disabling cache: " + e, e);
      return null;
    } catch (ClosedChannelException e) {
      disabled = true;
      LOG.info("disabling cache: " + e, e);
      return null;
    } catch (IOException e) {
      LOG.error(null, e);
      invalidate();
      return null;
    } finally {
      stopWatch.stop();
    }
  }

  @Override
  public synchronized void write(ClassCacheKey key, byte[] data) throws IOException {
    if (disabled) {
      return;
    }

    int size = data.length;
    // The entry is recorded and dataSize advanced before the bytes are written; with dataSize 1
    // and 40 bytes, the entry is (1, 40) and dataSize becomes 41.
    long offset = dataSize;
    dataSize += size;
    CacheEntry entry = new CacheEntry(offset, size);
    index.put(key.getKey(), entry);
    try {
      StopWatch sw = PerfTimer.start("cdc#raWriteD");
      try {
        dataChannel.write(ByteBuffer.wrap(data), entry.offset);
      } finally {
        sw.stop();
      }

      StopWatch sw2 = PerfTimer.start("cdc#raWriteI");
      try {
        // The line uses the same key;offset;length format that readIndex parses.
        indexChannel.write(ByteBuffer.wrap((key.getKey() + ";" + offset + ";" + size + "\n").getBytes("UTF-8")));
      } finally {
        sw2.stop();
      }
      // Flushing only after ten seconds limits disk syncs; false means file metadata need not be
      // forced.
      if (System.currentTimeMillis() > lastFlushTime + 10000) {
        StopWatch sw3 = PerfTimer.start("cdc#raWriteFlush");
        try {
          dataChannel.force(false);
          indexChannel.force(false);
          LOG.info("Flushing changes: index " + indexChannel.size() + " and data size: " + dataSize);
          lastFlushTime = System.currentTimeMillis();
        } finally {
          sw3.stop();
        }
      }
    } catch (ClosedByInterruptException e) {
      disabled = true;
      LOG.info("disabling cache: " + e, e);
    } catch (ClosedChannelException e) {
      disabled = true;
      LOG.info("disabling cache: " + e, e);
    } catch (IOException e) {
      LOG.error(null, e);
      invalidate();
    }
  }

  @Override
  public synchronized void close() {
    if (disabled) {
      return;
    }
    // Marked disabled first so reads that follow return null instead of touching closed channels.
    disabled = true;
    try {
      dataChannel.close();
      indexChannel.close();
    } catch (IOException e) {
      invalidate();
    }
  }

} // class FileClassCache
