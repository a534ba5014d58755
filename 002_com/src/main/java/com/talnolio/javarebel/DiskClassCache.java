/*
 * Stores byte arrays in an append-only data file, with a text index of key;offset;length lines in
 * the same directory. open takes an exclusive lock on the data file, and the constructor loads the
 * whole index into a concurrent map. get reads through a read-only map of the data as it was at
 * open, or through a positional channel read for later entries. Synchronized put writes the data,
 * then the index line, then the map entry. A closed channel disables the cache, and other I/O
 * failures also delete both files.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Class cache that stores data on disk.
 *
 */
public class DiskClassCache<K> {

  private static final Logger2 LOG = Logger2.getLogger("ClassCache");

  private static final String DATA_FILE_NAME = "classcache.b";
  private static final String INDEX_FILE_NAME = "classcache.i";

  /**
   * loadIndex splits on the last two separators, so a formatted key may itself contain ';'.
   */
  private static final String SEPARATOR = ";";

  private final Map<K, CacheEntry> index;

  private final FileChannel dataChannel;
  private final FileChannel indexChannel;

  private final FileLock dataLock;

  /**
   * Next write position; set to the file length at open and reserved by each put before its write.
   */
  private long dataOffset = 0;

  private long lastFlushTime;

  private final File directory;

  private final String cacheName;

  private final long dataSize;

  /**
   * Created only on a 64-bit JVM; when it is null, every get reads through dataChannel.
   */
  private final ByteBuffer mappedData;

  private final KeyConverter<K> keyConverter;

  private volatile boolean disabled = false;

  private DiskClassCache(String cacheName, File directory, FileChannel data, FileLock dataLock, KeyConverter<K> keyConverter)
      throws Exception {

    this.lastFlushTime = System.currentTimeMillis();
    this.cacheName = cacheName;
    this.directory = directory;
    this.dataChannel = data;
    this.dataLock = dataLock;
    // Read before the marker is written, so on a fresh cache it is 0, the map is empty and every
    // read uses the channel.
    this.dataSize = data.size();
    this.mappedData = EnvironmentUtil.is64bit() ? this.dataChannel.map(FileChannel.MapMode.READ_ONLY, 0, this.dataSize) : null;
    this.keyConverter = keyConverter;

    this.dataOffset = data.size();

    // An empty data file holds no entries, so any stale index is deleted and recreated empty; the
    // marker then moves dataOffset to 1, so the first put lands at offset 1.
    if (this.dataOffset == 0) {
      File index = new File(directory, INDEX_FILE_NAME);
      index.delete();

      writeMarker(data);
      LOG.info("Creating new class cache");
    }

    File index = getOrCreateFile(directory, INDEX_FILE_NAME);

    StopWatch sw = PerfTimer.start(cacheName + "#raReadI");
    try {
      this.index = loadIndex(index);
    } finally {
      sw.stop();
    }

    RandomAccessFile indexFile = new RandomAccessFile(index, "rw");
    this.indexChannel = indexFile.getChannel();
    this.indexChannel.position(this.indexChannel.size());

    LOG.info("Used index size: " + indexChannel.size() + " and data size: " + dataOffset);
  }

  private void writeMarker(FileChannel data)
      throws IOException {
    byte[] bytes = new byte[] { (byte)'a' };
    data.write(ByteBuffer.wrap(bytes), 0);
    dataOffset += bytes.length;
  }

  private static File getOrCreateFile(File directory, String name)
      throws IOException {
    File file = new File(directory, name);
    if (!file.exists()) {
      file.createNewFile();
    }
    return file;
  }

  /**
   * disable runs first, closing the channels and releasing the lock; then the files are deleted,
   * and this instance stays disabled.
   */
  private void invalidate() {
    LOG.info("Invalidate cache from '{}'", directory);
    disable();
    deleteFiles(directory);
  }

  private static void deleteFiles(File directory) {
    new File(directory, DATA_FILE_NAME).delete();
    new File(directory, INDEX_FILE_NAME).delete();
  }

  /**
   * Returns null rather than throwing: when another process holds the lock the files are kept, and
   * when setup fails they are deleted, so the next open starts empty.
   */
  public static <K> DiskClassCache<K> open(String cacheName, File directory, KeyConverter<K> keyConverter) {
    try {
      File data = getOrCreateFile(directory, DATA_FILE_NAME);

      FileChannel dataChannel = new RandomAccessFile(data, "rw").getChannel();
      FileLock dataLock = dataChannel.tryLock();
      if (dataLock == null) {
        dataChannel.close();
        return null;
      }
      try {
        return new DiskClassCache<K>(cacheName, directory, dataChannel, dataLock, keyConverter);
      } catch (Exception e) {
        dataChannel.close();
        throw e;
      }
    } catch (Exception e) {
      LOG.error("Failed to initialize class cache", e);
      deleteFiles(directory);
      return null;
    }
  }

  /**
   * Parses each line from its end: text after the last separator is the length, text between the
   * last two is the offset, and all text before that is the key. Example: a;b;17;42 gives key a;b,
   * offset 17, length 42. A repeated key keeps its last line. A line with fewer than two
   * separators throws, which fails open.
   */
  private Map<K, CacheEntry> loadIndex(File index)
      throws IOException {
    Map<K, CacheEntry> map = new ConcurrentHashMap<K, CacheEntry>();

    // Read and index the file.
    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(index), StandardCharsets.UTF_8));
    try {
      String line;
      while ((line = r.readLine()) != null) {
        int firstSeparator = line.lastIndexOf(SEPARATOR);
        int secondSeparator = line.lastIndexOf(SEPARATOR, firstSeparator - 1);
        String key = line.substring(0, secondSeparator);
        K realKey = keyConverter.parseKey(key);
        long offset = Long.parseLong(line.substring(secondSeparator + 1, firstSeparator));
        int length = Integer.parseInt(line.substring(firstSeparator + 1));

        map.put(realKey, new CacheEntry(offset, length));
      }
    } finally {
      r.close();
    }

    return map;
  }

  /**
   * Returns the byte contents associated with the given key, or {@code null} if no value is associated.
   *
   * @param key Key to look up.
   *
   * @return Value, or {@code null}.
   */
  public byte[] get(K key)
      throws IOException {

    if (this.disabled) {
      return null;
    }

    CacheEntry entry = index.get(key);
    if (entry == null) {
      // no such element in here
      return null;
    }

    byte[] bytes = new byte[entry.length];
    // Entries appended after open lie past the map. Example: with dataSize 1000, an entry at 990
    // of length 20 ends at 1010, so it is read from the channel.
    if (mappedData != null && entry.offset + entry.length <= this.dataSize) {
      StopWatch sw = PerfTimer.start(cacheName + "#mbReadD");
      try {
        ByteBuffer buffer = mappedData.slice();
        // The cast keeps all bits, since map accepts at most Integer.MAX_VALUE bytes and the entry
        // lies inside the map.
        buffer.position((int)entry.offset);

        buffer.get(bytes);
        return bytes;
      } finally {
        sw.stop();
      }
    }

    StopWatch sw = PerfTimer.start(cacheName + "#raReadD");
    try {
      // Any byte count other than the stored length means index and data disagree, so the whole
      // cache is invalidated.
      if (dataChannel.read(ByteBuffer.wrap(bytes), entry.offset) == entry.length) {
        return bytes;
      } else {
        invalidate();
        return null;
      }
    } catch (ClosedChannelException e) {
      LOG.info("disabling cache: {}", e, e);

      disable();
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);

      invalidate();
    } finally {
      sw.stop();
    }

    return null;
  }

  /**
   * Stores the bytes for the given key and writes an index entry for them.
   */
  public synchronized void put(K realKey, byte[] bytes)
      throws IOException {

    if (this.disabled) {
      return;
    }

    int length = bytes.length;
    // Reserving the range first, under the method lock, gives each put a disjoint range. Example:
    // dataOffset 1 and 300 bytes give offset 1 and move dataOffset to 301.
    long offset = this.dataOffset;
    this.dataOffset += length;

    CacheEntry entry = new CacheEntry(offset, length);

    try {
      StopWatch sw = PerfTimer.start(cacheName + "#raWriteD");
      try {
        dataChannel.write(ByteBuffer.wrap(bytes), entry.offset);
      } finally {
        sw.stop();
      }

      // Write the index.
      sw = PerfTimer.start(cacheName + "#raWriteI");
      try {
        // The relative write appends one UTF-8 line at the channel end; the text from formatKey
        // must read back through parseKey in loadIndex.
        indexChannel.write(ByteBuffer.wrap((keyConverter.formatKey(realKey) + SEPARATOR + offset + SEPARATOR + length + "\n").getBytes("UTF-8")));
      } finally {
        sw.stop();
      }

      this.index.put(realKey, entry);

      // Forces both files only when a put comes more than 10 seconds after the last flush;
      // force(false) syncs content but not metadata.
      if (System.currentTimeMillis() > this.lastFlushTime + 10000) {
        sw = PerfTimer.start(cacheName + "#raWriteFlush");
        try {
          LOG.info("Flushing changes: index " + indexChannel.size() + " and data size: " + this.dataOffset);

          dataChannel.force(false);
          indexChannel.force(false);
          this.lastFlushTime = System.currentTimeMillis();
        } finally {
          sw.stop();
        }
      }
    } catch (ClosedChannelException e) {
      LOG.info("disabling cache: {}", e, e);

      disable();
    } catch (IOException e) {
      LOG.error(e.getMessage(), e);

      invalidate();
    }
  }

  private void disable() {

    if (this.disabled) {
      return;
    }

    this.disabled = true;

    try {
      dataChannel.close();
      indexChannel.close();
    } catch (IOException ignored) {
    }
    try {
      dataLock.release();
    } catch (IOException ignored) {
    }
  }
}
