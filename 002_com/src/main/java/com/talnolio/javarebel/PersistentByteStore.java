/*
 * Append-only byte-array store backed by one file. put writes the data at the end and returns its
 * position in entries; get uses that position to find the offset and length and read the bytes
 * back. The file is truncated on construction and starts with a one-byte header, so indices are
 * valid only for the life of this store. lock guards writeOffset and entries, while the file I/O
 * runs outside it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class PersistentByteStore{

  final static Logger2 log = Logger2.getLogger("Core");

  private int writeOffset = 0;
  private final List<IntPair> entries = new ArrayList<>();
  private final Object lock = new Object();

  final FileChannel channel;
  private final String name;
  /**
   * Wrapped in synchronizedMap because get reads it outside lock.
   */
  private final Map<Integer, byte[]> cache = Collections.synchronizedMap(new LruByteCache(this, 10, 1f, true));

  PersistentByteStore(String name, File cacheFile) throws IOException {
    this.name = name;

    RandomAccessFile file = new RandomAccessFile(cacheFile, "rw");
    channel = file.getChannel();

    channel.truncate(0);
    writeHeader();

    registerCleaner(cacheFile, file);
  }

  public static PersistentByteStore open(String name, String cacheFile) {
    return (PersistentByteStore) SecurityController.doWithoutSecurityManager(new ClassCacheCreator(cacheFile, name));
  }

  private void writeHeader() throws IOException {
    synchronized (lock) {
      byte[] header = new byte[1];
      header[0] = 97;

      channel.write(ByteBuffer.wrap(header), 0L);

      writeOffset += header.length;
    }
  }

  private void registerCleaner(File cacheFile, RandomAccessFile file) {
    TempIntegrationFactory.getInstance().addCleaner(new CacheCloser(this, file));
  }

  public int put(byte[] data) {
    if (channel == null || !channel.isOpen()) {
      return -1;
    }

    if (data == null) {
      return -1;
    }

    StopWatch sw = PerfTimer.start(name + "#put");
    try {
      final IntPair p;
      final int index;
      // Space is reserved under lock, so concurrent puts get ranges that do not overlap. After the
      // header, a 5-byte put gets offset 1 and index 0, and a following 3-byte put gets offset 6
      // and index 1.
      synchronized (lock) {
        final int len = data.length;

        final int offset = writeOffset;

        writeOffset += len;

        p = new IntPair(offset, len);

        index = entries.size();
        entries.add(p);

        cache.put(index, data);
      }

      // A failed write is only logged, and the index is still returned.
      try {
        channel.write(ByteBuffer.wrap(data), p.first);
      } catch (IOException e) {
        log.error(null, e);
      }

      return index;
    } finally {
      sw.stop();
    }
  }


  public byte[] get(int index) {
    // -1, which put returns on failure, maps to null. An index put never returned makes
    // entries.get throw IndexOutOfBoundsException.
    if (channel == null || index == -1 || !channel.isOpen()) {
      return null;
    }

    StopWatch sw = PerfTimer.start(name + "#get");
    try {

      byte[] data = cache.get(index);

      if (data != null) {
        return data;
      }

      final IntPair p;
      synchronized (lock) {
        p = entries.get(index);
      }

      data = new byte[p.second];

      try {
        channel.read(ByteBuffer.wrap(data), p.first);
        return data;
      } catch (IOException e) {
        log.error(null, e);
        return null;
      }
    } finally {
      sw.stop();
    }
  }
}
