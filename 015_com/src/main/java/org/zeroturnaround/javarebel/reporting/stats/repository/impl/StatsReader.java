/*
 * Reads a whole statistics file into memory and parses it into a StatsHolder. The file is a fixed
 * sequence: a magic int, version 1, then the string table, properties tables, common data and days
 * table, each after its own tag int. Any bytes after the days table are kept in stats.tail.
 * Running out of bytes mid-parse is reported as MalformedStatsFileException.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import org.zeroturnaround.javarebel.reporting.stats.repository.MalformedStatsFileException;

class StatsReader {

  public StatsHolder read(FileChannel fileChannel) throws IOException {
    // The file is read whole into one heap buffer, so its size is capped at 512 KiB, which also
    // keeps the int cast below in range.
    if(fileChannel.size() > 512 * 1024) {
      throw new IOException("File too large");
    }
    
    ByteBuffer buffer = ByteBuffer.allocate((int) fileChannel.size());
    // A channel read may return fewer bytes than asked for, so reads repeat until the buffer is
    // full or the channel reports end of file.
    while(fileChannel.read(buffer) > 0) {
      // repeat read
    }
    // Switches the buffer from filling to reading, so parsing starts at byte zero and stops at the
    // bytes actually read.
    buffer.flip();
    
    try {
      return parse(buffer);
    } catch(BufferUnderflowException ex) {
      throw new MalformedStatsFileException("Unexpected end of file: " + ex.getMessage());
    }
  }

  private void expect(boolean condition, String message, ByteBuffer buffer) throws IOException {
    if(!condition) {
      throw new MalformedStatsFileException("Parsing error at " + buffer.position() + ": " + message);
    }
  }

  private StatsHolder parse(ByteBuffer buffer) throws IOException {
    StatsHolder stats = new StatsHolder();
    expect(buffer.getInt() == -1897535268, "Not a statistics file", buffer);
    int version = buffer.getInt();
    if(version != 1) {
      throw new IOException("Unknown stat file version " + version);
    }

    expect(buffer.getInt() == 4097, "STRING_TABLE_TAG expected", buffer);
    parseStringTable(stats, buffer);
    expect(buffer.getInt() == 4098, "PROPERTIES_TABLE_TAG expected", buffer);
    parsePropertiesTag(stats, buffer);
    expect(buffer.getInt() == 4099, "COMMON_DATA_TAG expected", buffer);
    parseCommonData(stats, buffer);
    expect(buffer.getInt() == 4100, "DAYS_TABLE_TAG expected", buffer);
    parseDaysTable(stats, buffer);
    
    // Keeps trailing bytes the parser does not understand.
    if(buffer.limit() > buffer.position()) {
      stats.tail = new byte[buffer.limit() - buffer.position()];
      buffer.get(stats.tail);
    }

    return stats;
  }

  private void parseCommonData(StatsHolder stats, ByteBuffer buffer) {
    int dataSizeInBytes = buffer.getInt();
    stats.commonData = new long[6];
    // At most six longs are read. For example, 64 bytes give six longs and leave 16 bytes in
    // unknownCommonData.
    int longsCount = Math.min(dataSizeInBytes / 8, stats.commonData.length);
    buffer.asLongBuffer().get(stats.commonData, 0, longsCount);
    // Moves the main buffer past the longs that were read through the view.
    buffer.position(buffer.position() + longsCount * 8);
    if(dataSizeInBytes > (longsCount * 8)) {
      stats.unknownCommonData = new byte[dataSizeInBytes - (6*8)];
      buffer.get(stats.unknownCommonData);
    }
  }

  private void parseDaysTable(StatsHolder stats, ByteBuffer buffer) throws IOException {
    stats.dayTable = new HashMap<Integer, DayHolder>();
    int dayCount = buffer.getInt();
    for(int i = 0; i < dayCount; i++) {
      DayHolder holder = parseDayEntry(stats, buffer);
      if(null != holder) {
        // If two entries share a day id, the later entry replaces the earlier one.
        stats.dayTable.put(holder.id, holder);
      }
    }
  }

  private DayHolder parseDayEntry(StatsHolder stats, ByteBuffer buffer) throws IOException {
    // The size counts the bytes that follow it: the id, the properties id and the field longs.
    // Each read below subtracts what it used.
    int size = buffer.getInt();
    DayHolder holder = new DayHolder(buffer.getInt());
    size -= 4;
    holder.propertiesId = buffer.getInt();
    size -= 4;
    // Accepts values from 0 up to and including the table length. The writer stores 1-based
    // indices.
    expect(0 <= holder.propertiesId && holder.propertiesId <= stats.propertiesTable.length, "unknown properties table " + holder.propertiesId, buffer);
    holder.fieldData = new long[11];
    // For example, a size of 48 leaves 40 bytes, so five longs are read and the other six fields
    // stay zero.
    if(size/8 < holder.fieldData.length) {
      // entry holds fewer daily fields than currently known
      buffer.asLongBuffer().get(holder.fieldData, 0, size/8);
      buffer.position(buffer.position() + size);
    } else {
      buffer.asLongBuffer().get(holder.fieldData);
      // the view buffer does not move the position of the underlying buffer
      buffer.position(buffer.position() + holder.fieldData.length*8);
      // For example, a size of 104 leaves 96 bytes: 88 go to the eleven fields and 16 are kept as
      // unknownData.
      size -= holder.fieldData.length*8;
      if(size > 0) {
        holder.unknownData = new byte[size];
        buffer.get(holder.unknownData);
      }
    }
    return holder;
  }

  private void parsePropertiesTag(StatsHolder stats, ByteBuffer buffer) throws IOException {
    int tableCount = buffer.getInt();
    stats.propertiesTable = new int[tableCount][];
    for(int i = 0; i < tableCount; i++) {
      int propertiesCount = buffer.getInt();
      // Pairs are stored flat: a key string id, then a value string id.
      int[] pairs = new int[propertiesCount*2];
      for(int j = 0; j < propertiesCount; j++) {
        pairs[2*j] = buffer.getInt();
        pairs[2*j+1] = buffer.getInt();
      }
      stats.propertiesTable[i] = pairs;      
    }
  }

  private void parseStringTable(StatsHolder stats, ByteBuffer buffer) throws IOException {
    int tableSize = buffer.getInt();
    stats.stringTable = new String[tableSize];
    for(int i = 0; i < tableSize; i++) {
      int len = buffer.getInt();
      byte[] bytes = new byte[len];
      buffer.get(bytes);
      stats.stringTable[i] = new String(bytes, 0, bytes.length, "UTF-8");
    }
  }

}
