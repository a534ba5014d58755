/*
 * Parses the statistics file into a StatsHolder. The whole channel is read into a heap buffer,
 * then the sections are read in order: magic, version, string table, properties table, common data
 * and days table. Any remaining bytes are kept as a tail. Running past the end or a bad section
 * raises MalformedStatsFileException. An unknown version or an oversized file raises plain
 * IOException, which the repository does not turn into empty stats.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;


import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.zeroturnaround.javarebel.reporting.stats.repository.MalformedStatsFileException;

class StatsReader {

  public StatsHolder read(FileChannel channel) throws IOException {
    // verify that file is not too big
    if (channel.size() > 524288L) {
      throw new IOException("File too large");
    }

    // read whole file into memory
    ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
    while (channel.read(buffer) > 0);
    buffer.flip();

    try {
      return parse(buffer);
    } catch (BufferUnderflowException e) {
      throw new MalformedStatsFileException("Unexpected end of file");
    }
  }
  
  /**
   * The message includes the buffer position where the check failed.
   */
  private void expect(boolean expression, String message, ByteBuffer buffer) throws IOException {
    if (!expression) {
      throw new MalformedStatsFileException("Parsing error at " + buffer.position() +
                                            ": " + message);    
    }
  }
  
  private StatsHolder parse(ByteBuffer buffer) throws IOException {
    StatsHolder stats = new StatsHolder();

    // read magic
    expect(buffer.getInt() == StatsConstants.MAGIC, "Not a statistics file", buffer);
    
    // read version
    int version = buffer.getInt();
    if (version != StatsConstants.VERSION) {
      throw new IOException("Unknown stat file version " + version);
    }

    // read tables
    expect(buffer.getInt() == StatsConstants.STRING_TABLE_TAG, "STRING_TABLE_TAG expected", buffer);
    parseStringTable(stats, buffer);
    
    expect(buffer.getInt() == StatsConstants.PROPERTIES_TABLE_TAG, "PROPERTIES_TABLE_TAG expected", buffer);
    parsePropertiesTag(stats, buffer);
    
    expect(buffer.getInt() == StatsConstants.COMMON_DATA_TAG, "COMMON_DATA_TAG expected", buffer);
    parseCommonData(stats, buffer);
    
    expect(buffer.getInt() == StatsConstants.DAYS_TABLE_TAG, "DAYS_TABLE_TAG expected", buffer);
    parseDaysTable(stats, buffer);
    
    // save tail of malformed (unknown) records
    if (buffer.limit() > buffer.position()) {
      stats.tail = new byte[buffer.limit() - buffer.position()];
      buffer.get(stats.tail);
    }
    
    return stats;
  }
  
  private void parseCommonData(StatsHolder stats, ByteBuffer buffer) {
    // len is a length in bytes, not a count of fields.
    int len = buffer.getInt();
    // at most six common fields are read as longs; any remaining bytes are kept as they are
    stats.commonData = new long[6];
    final int commonDataLength = Math.min(len / 8, 6);
    // The long view does not move the buffer's position, hence the explicit advance. Example: len
    // 56 reads six longs and keeps 8 bytes as unknownCommonData.
    buffer.asLongBuffer().get(stats.commonData, 0, commonDataLength);
    buffer.position(buffer.position() + commonDataLength * 8);
    if (len > commonDataLength * 8) {
      // read unknown commonData
      stats.unknownCommonData = new byte[len - commonDataLength * 8];
      buffer.get(stats.unknownCommonData);
    }
  }
  
  /**
   * If a day id appears twice, the later record replaces the earlier one.
   */
  private void parseDaysTable(StatsHolder stats, ByteBuffer buffer) throws IOException {
    stats.dayTable = new HashMap();
    int dayCount = buffer.getInt();
    for (int i = 0; i < dayCount; i++) {
      DayHolder dh = parseDayEntry(stats, buffer);
      if (dh != null) {
        stats.dayTable.put(Integer.valueOf(dh.id), dh);
      }
    }
  }
  
  /**
   * Record layout: a length counting the bytes after it, then the day id, properties id, eleven
   * longs and any extra bytes. A length of 96 leaves 88 bytes for the fields and no extras; a
   * length of 104 keeps 8 bytes as unknownData.
   */
  private DayHolder parseDayEntry(StatsHolder stats, ByteBuffer buffer) throws IOException {
    int recordLen = buffer.getInt();
 
    DayHolder dayHolder = new DayHolder(buffer.getInt());;
    recordLen -= 4;

    dayHolder.propertiesId = buffer.getInt();
    recordLen -= 4;

    // check properties id validity
    expect(0 <= dayHolder.propertiesId && dayHolder.propertiesId <= stats.propertiesTable.length, 
            "unknown properties table " + dayHolder.propertiesId,
            buffer);
    
    dayHolder.fieldData = new long[11];
    if ((recordLen/8) < 11) {
      // this happens when the number of daily fields has grown
      // on disk:    [day][field 1][field 2][field 3]
      // in memory: [day][field 1][field 2][field 3][field 4]
      buffer.asLongBuffer().get(dayHolder.fieldData, 0, recordLen/8);
      buffer.position(buffer.position() + recordLen);
    } else {
      buffer.asLongBuffer().get(dayHolder.fieldData);
      // 88 bytes is eleven longs; the long view does not move the position.
      buffer.position(buffer.position() + 88);
      recordLen -= 88;

      // read unknown properties
      if (recordLen > 0) {
        dayHolder.unknownData = new byte[recordLen];
        buffer.get(dayHolder.unknownData);
      }
    }
    
    return dayHolder;
  }

  /**
   * Each entry is a pair count followed by key and value string ids, stored flat as [k0, v0, k1,
   * v1, ...].
   */
  private void parsePropertiesTag(StatsHolder stats, ByteBuffer buffer) throws IOException {
    int count = buffer.getInt();
    stats.propertiesTable = new int[count][];
    for (int i = 0; i < count; i++) {
      int recordsCount = buffer.getInt();
      int[] records = new int[2 * recordsCount];
      for (int j = 0; j < recordsCount; j++) {
        records[2*j] = buffer.getInt();
        records[2*j+1] = buffer.getInt();
      }
      stats.propertiesTable[i] = records;
    }
  }
  
  /**
   * Each string is a length-prefixed run of UTF-8 bytes, and its array index is its
   * writer-assigned id minus one.
   */
  private void parseStringTable(StatsHolder stats, ByteBuffer buffer) throws IOException {
    int stringCount = buffer.getInt();
    stats.stringTable = new String[stringCount];
    for (int i = 0; i < stringCount; i++) {
      int len = buffer.getInt();
      byte[] strByte = new byte[len];
      buffer.get(strByte);
      stats.stringTable[i] = new String(strByte, 0, len, "UTF-8");
    }
  }
  
}
