/*
 * Serializes a StatsHolder into the layout that StatsReader parses. The content is built whole in
 * a heap buffer and then written at the channel's position. Days are sorted by id, each gets its
 * own properties table entry, and all property keys and values share one string table with ids
 * from 1. Unknown common bytes, per-day extra bytes and the tail are written back unchanged. The
 * buffer size is an estimate from per-section allowances plus 1024 bytes.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;


import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class StatsWriter {

  public void write(FileChannel out, StatsHolder stats) throws IOException, RuntimeException {;
    ByteBuffer buf = persist(stats);
    
    // The loop is needed because a single channel write may write only part of the buffer.
    while (buf.hasRemaining()) {
      out.write(buf);
    }
  }

  private ByteBuffer persist(StatsHolder stats) throws IOException {
    // prepare day table
    ArrayList dayTable = new ArrayList(stats.dayTable.values());
    // 128 bytes per day allows for the 12-byte header and the 88 bytes of fields.
    int dayTableGrossSize = dayTable.size() * 128; 
    
    // sort days
    Collections.sort(dayTable, new Comparator() {
      public int compare(Object o1, Object o2) {
        // Orders days by ascending id.
        return ((DayHolder)o1).id - ((DayHolder)o2).id;
      }
    });
    
    // prepare properties table
    int[][] propertiesTable = new int[dayTable.size()][];
    int propertiesTableGrossSize = 8 + 4 * propertiesTable.length;
    
    // prepare string table
    HashMap stringTable = new HashMap();
    for (int i = 0; i < dayTable.size(); i++) {
      DayHolder dh = (DayHolder) dayTable.get(i);
      // Called before dh.properties is read, as everywhere else in this package.
      dh.initProperties(stats);
      
      propertiesTable[i] = new int[dh.properties.size()*2];
      propertiesTableGrossSize += 4 * propertiesTable[i].length;
      int ptIndex = 0;
      for (Iterator j = dh.properties.entrySet().iterator(); j.hasNext(); ptIndex++) {
        Map.Entry kv = (Map.Entry) j.next();
        // Keys and values share one id space, so equal strings get one id: entries a=b then c=a
        // give a→1, b→2, c→3 and the record [1, 2, 3, 1].
        propertiesTable[i][2*ptIndex] = getStringId((String) kv.getKey(), stringTable);
        propertiesTable[i][2*ptIndex+1] = getStringId((String) kv.getValue(), stringTable);
      }
    }
    
    // order strings by their id
    int stringTableGrossSize = 8;
    String[] stringTableArray = new String[stringTable.size()];
    for (Iterator i = stringTable.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();
      // Ids start at 1, so id 1 goes to index 0; this array order is what defines the ids on
      // reading.
      stringTableArray[((Integer) entry.getValue()).intValue() - 1] = (String) entry.getKey();
      // The size allowance is two bytes per char.
      stringTableGrossSize += ((String) entry.getKey()).length() * 2; // 2 bytes for each char
    }
    
    // reserve room for unknown common data and the unparsed tail
    int oldCommonDataGrossSize = 0;
    if (stats.unknownCommonData != null) {
      oldCommonDataGrossSize += stats.unknownCommonData.length;
    }
    
    int oldTailGrossSize = 0;
    if (stats.tail != null) {
      oldTailGrossSize += stats.tail.length;
    }
    
    // create byte buffer
    int totalSize = 1024 +
                    dayTableGrossSize +
                    propertiesTableGrossSize +
                    stringTableGrossSize + 
                    oldCommonDataGrossSize + 
                    oldTailGrossSize;
                    
    ByteBuffer buf = ByteBuffer.allocate(totalSize);
    
    buf.putInt(StatsConstants.MAGIC);
    buf.putInt(StatsConstants.VERSION);
    
    buf.putInt(StatsConstants.STRING_TABLE_TAG);
    persistStringTable(buf, stringTableArray);
    
    buf.putInt(StatsConstants.PROPERTIES_TABLE_TAG);
    persistPropertiesTable(buf, propertiesTable);
    
    int unknownCommonDataLength = (stats.unknownCommonData == null ? 0 : stats.unknownCommonData.length);

    buf.putInt(StatsConstants.COMMON_DATA_TAG);
    // Length in bytes: six fields and no unknown bytes give 48.
    buf.putInt(8*stats.commonData.length + unknownCommonDataLength);
    buf.asLongBuffer().put(stats.commonData);
    // The long view does not advance the buffer, hence the explicit move.
    buf.position(buf.position() + 8 * stats.commonData.length);
    if (stats.unknownCommonData != null) {
      buf.put(stats.unknownCommonData);
    }
    
    buf.putInt(StatsConstants.DAYS_TABLE_TAG);
    persistDaysTable(buf, dayTable);;
    
    // save unparsed data
    if (stats.tail != null) {
      buf.put(stats.tail);
    }
    
    // The flip makes the later channel writes send bytes from 0 up to the last byte written.
    buf.flip();
    
    return buf;
  }

  private void persistDaysTable(ByteBuffer buf, ArrayList dayTable) {
    buf.putInt(dayTable.size());
    for (int i = 0; i < dayTable.size(); i++) {
      DayHolder dh = (DayHolder) dayTable.get(i);
      
      int unknownDataLength = (dh.unknownData == null ? 0 : dh.unknownData.length);

      // The size counts the bytes after the size int: eleven fields and no extras give 96, which
      // matches what StatsReader expects.
      int day_record_size = 8 +                              // day id + properties id
                            8 * dh.fieldData.length +        // data
                            unknownDataLength;               // appended old data
      
      buf.putInt(day_record_size);
      buf.putInt(dh.id);
      // The properties entry for the day at sorted index i is written at index i, so i + 1 refers
      // to it.
      buf.putInt(i + 1);    // properties id
      buf.asLongBuffer().put(dh.fieldData);
      buf.position(buf.position() + 8 * dh.fieldData.length);
      if (dh.unknownData != null) {
        buf.put(dh.unknownData);
      }
    }
  }

  private void persistPropertiesTable(ByteBuffer buf, int[][] propertiesTable) {
    buf.putInt(propertiesTable.length);
    for (int i = 0; i < propertiesTable.length; i++) {
      buf.putInt(propertiesTable[i].length / 2); // number of records
      // The int view does not advance the buffer, hence the position update.
      buf.asIntBuffer().put(propertiesTable[i]);
      buf.position(buf.position() + 4 * propertiesTable[i].length);
    }
  }

  private void persistStringTable(ByteBuffer buf, String[] stringTableArray) throws IOException {
    buf.putInt(stringTableArray.length);
    for (int i = 0; i < stringTableArray.length; i++) {
      byte[] strByte = stringTableArray[i].getBytes("UTF-8");
      buf.putInt(strByte.length);
      buf.put(strByte);
    }
  }
  
  /**
   * Returns an existing id, or assigns the next one in first-seen order starting from 1.
   */
  private int getStringId(String str, Map stringTable) {
    Integer strId = (Integer) stringTable.get(str); 
    if (strId == null) {
      strId = Integer.valueOf(stringTable.size() + 1);
      stringTable.put(str, strId);
    }
    
    return strId.intValue();
  }

}
