/*
 * Serialises a StatsHolder into the same tagged layout that StatsReader parses. Days are sorted by
 * id, and each day's properties become their own table of string-id pairs. Strings are
 * deduplicated into a table with 1-based ids. Unknown common data and the tail are written back
 * unchanged. The whole file is built in one heap buffer, then written to the channel.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

class StatsWriter {

  public void write(final FileChannel fileChannel, final StatsHolder stats) throws IOException, RuntimeException {
    ByteBuffer writeBuffer = persist(stats);
    // A channel write may take only part of the buffer, so writes repeat until nothing remains.
    while(writeBuffer.hasRemaining()) {
      fileChannel.write(writeBuffer);
    }
  }

  private ByteBuffer persist(final StatsHolder stats) throws IOException {
    ArrayList<DayHolder> days = new ArrayList<DayHolder>(stats.dayTable.values());
    // This is a rough estimate of 128 bytes per day. Eleven fields plus headers come to 100 bytes.
    int dayTableBytes = 128 * days.size(); 
    Collections.sort(days, new Comparator<DayHolder>() {
      @Override
      public int compare(DayHolder d1, DayHolder d2) {
        // Sorts by ascending day id, so the output order is deterministic.
        return d1.id - d2.id;
      }
    });
    
    // collect property tables
    int[][] propertyTables = new int[days.size()][];
    // Covers the tag and count ints, plus one count int per table.
    int propertyTableBytes = 8 + 4*propertyTables.length;
    Map<String, Integer> stringTable = new HashMap<String, Integer>();
    int i = 0;
    for(DayHolder day : days) {
      // Each day gets exactly one properties table at the same position, even if two days have
      // identical properties.
      day.initProperties(stats);
      propertyTables[i] = new int[day.properties.size()*2];
      propertyTableBytes += 4*propertyTables[i].length;
      int idx = 0; 
      for(Map.Entry<String, String> pair : day.properties.entrySet()) {
        propertyTables[i][idx*2] = getStringId(pair.getKey(), stringTable);
        propertyTables[i][idx*2+1] = getStringId(pair.getValue(), stringTable);
        ++idx;
      }
      ++i;
    }
    
    // collect strings
    int stringTableBytes = 8;
    String[] stringTableArray = new String[stringTable.size()];
    for(Map.Entry<String, Integer> pair : stringTable.entrySet()) {
      // Ids start at 1, so id n goes into slot n-1 and the array keeps first-seen order.
      stringTableArray[pair.getValue()-1] = pair.getKey();
      // Two bytes per character is not an upper bound for UTF-8. The fixed 1024 bytes added below
      // give extra room.
      stringTableBytes += 2*pair.getKey().length(); // this may not be accurate, but lets hope we have very small property table
    }
    
    int unknownDataBytes = 0; 
    if(stats.unknownCommonData != null) {
      unknownDataBytes += stats.unknownCommonData.length;
    }
    if (stats.tail != null) {
      unknownDataBytes += stats.tail.length;
    }

    // ok skip estimation and just allocate more space
    int outSize =  1024 + propertyTableBytes + stringTableBytes + dayTableBytes + unknownDataBytes;  
    ByteBuffer output = ByteBuffer.allocate(outSize); 
    output.putInt(-1897535268);
    output.putInt(1);
    
    output.putInt(4097);
    persistStringTable(output, stringTableArray);
    output.putInt(4098);
    persistPropertiesTable(output, propertyTables);
    int unknownCommonDataLen = stats.unknownCommonData == null ? 0 : stats.unknownCommonData.length; 
    output.putInt(4099);
    // The length field covers the six common longs plus any unknown bytes, which matches how the
    // reader splits them.
    output.putInt(8 * stats.commonData.length + unknownCommonDataLen);
    output.asLongBuffer().put(stats.commonData);
    // Writing through the long view does not move the buffer's position, so it is advanced by
    // hand.
    output.position(output.position() + 8 * stats.commonData.length);
    if(stats.unknownCommonData != null) {
      output.put(stats.unknownCommonData);
    }
    
    output.putInt(4100);
    persistDaysTable(output, days);
    if (stats.tail != null) {
      output.put(stats.tail);
    }
    // Prepares the buffer for draining: it now holds only the bytes written.
    output.flip();
    return output;
  }

  private void persistDaysTable(ByteBuffer output, ArrayList<DayHolder> days) {
    output.putInt(days.size());
    for(int i = 0; i < days.size(); i++) {
      DayHolder day = days.get(i);
      int unknownDataLen = day.unknownData == null ? 0 : day.unknownData.length; 
      // The entry size is 8 for the id and properties index, plus the field longs and unknown
      // bytes.
      output.putInt(8 + 8 * day.fieldData.length + unknownDataLen);
      output.putInt(day.id);
      // Day i was given propertyTables[i], so its stored properties index is i+1.
      output.putInt(i+1); // index
      output.asLongBuffer().put(day.fieldData);
      output.position(output.position() + 8 * day.fieldData.length);
      if(day.unknownData != null) {
        output.put(day.unknownData);
      }
    }
  }

  private void persistPropertiesTable(ByteBuffer output, final int[][] propertyTables) {
    output.putInt(propertyTables.length);
    for(int[] propertiesTable : propertyTables) {
      output.putInt(propertiesTable.length/2);
      output.asIntBuffer().put(propertiesTable);
      output.position(output.position() + 4*propertiesTable.length);
    }
  }

  private void persistStringTable(ByteBuffer output, String[] stringTable) throws IOException {
    output.putInt(stringTable.length);
    for(int i = 0; i < stringTable.length; i++) {
      byte[] bytes = stringTable[i].getBytes("UTF-8");
      output.putInt(bytes.length);
      output.put(bytes);
    }
  }

  private int getStringId(String text, Map<String, Integer> stringTable) {
    Integer id = stringTable.get(text);
    if(null == id) {
      // New strings get ids 1, 2, 3 and so on in first-seen order. For example, "a", "b", "a"
      // gives 1, 2, 1.
      id = stringTable.size() + 1;
      stringTable.put(text, id);
    }
    return id;
  }
  
}
