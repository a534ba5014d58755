/*
 * Parses step text into a tree of named records, four heading levels deep under a nameless root,
 * with each record holding its text and code lines as items. Headings with an equal name under the
 * same parent, ignoring case, merge into one record. The constructor tracks the current record and
 * its level, walking up parents whenever a heading is shallower.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.ArrayList;
import java.util.List;

public class PlutoInfoContainer {
  
  public static final class Record {

    private final StepParser.Result parsed;
    private final List<Record> records = new ArrayList<Record>();
    private final List<StepParser.Result> items = new ArrayList<StepParser.Result>();
    private final Record parent;

    /**
     * Adding itself to the parent's list is what getOrCreateNew and findRecordForName depend on,
     * so a record is visible to lookups as soon as it is built.
     */
    Record(Record parent, StepParser.Result parsed) {
      this.parent = parent;
      this.parsed = parsed;
      if (this.parent != null) {
        this.parent.records.add(this);
      }
    }

    public String getName() {
      return parsed.getText();
    }

    public StepParser.Result getParsed() {
      return parsed;
    }

    private void addItem(StepParser.Result item) {
      this.items.add(item);
    }

    public Record findRecordForName(String name) {
      for (Record r : records) {
        if (r.parsed.getText().equalsIgnoreCase(name)) {
          return r;
        }
      }
      return null;
    }

    public Record getParent() {
      return parent;
    }

    public List<Record> getRecords() {
      return records;
    }

    public List<StepParser.Result> getItems() {
      return items;
    }

    @Override
    public String toString() {
      // Only the root has no parsed result, so it prints as ".".
      return parsed == null ? "." : parsed.getText();
    }
  }

  private final Record root = new Record(null, null);

  /**
   * Walks up to the parent at neededLevel; skipping downwards throws, e.g. a LEVEL3 heading right
   * after a LEVEL1 one calls this with 1 and 2.
   */
  private static Record seekLevel(Record current, int currentlevel, int neededLevel) {
    if (currentlevel == neededLevel) {
      return current;
    } else if (neededLevel > currentlevel) {
      throw new IllegalStateException("Detected broken hierarchy [" + current + "] needed level = " + neededLevel + ", current level = " + currentlevel);
    }
    while (currentlevel > neededLevel) {
      current = current.getParent();
      currentlevel--;
    }
    return current;
  }

  /**
   * Reuses a child with the same name ignoring case, so repeated headings add items to one record.
   */
  private static Record getOrCreateNew(Record current, StepParser.Result part) {
    Record rec = current.findRecordForName(part.getText());
    if (rec == null) {
      rec = new Record(current, part);
    }
    return rec;
  }

  public PlutoInfoContainer(String text) {
    StepParser parser = new StepParser(text);
    int level = 0;
    Record current = null;
    while (true) {
      StepParser.Result part = parser.next();
      if (part == null) {
        break;
      }
      switch (part.getType()) {
        case LEVEL1:
          current = getOrCreateNew(root, part);
          level = 1;
          break;
        case LEVEL2:
          // From level 3, seekLevel goes up two parents to the level-1 record, and the new heading
          // hangs under it.
          current = getOrCreateNew(seekLevel(current, level, 1), part);
          level = 2;
          break;
        case LEVEL3:
          current = getOrCreateNew(seekLevel(current, level, 2), part);
          level = 3;
          break;
        case LEVEL4:
          current = getOrCreateNew(seekLevel(current, level, 3), part);
          level = 4;
          break;
        case CODE:
        case TEXT:
          String trimmed = part.getText().trim();
          // Blank text and code parts are dropped, so they never need a current record.
          if (trimmed.isEmpty()) {
            break;
          }
          if (current == null) {
            throw new IllegalStateException("Detected item without record [" + part + ']');
          }
          current.addItem(part);
          break;
        default:
          throw new IllegalArgumentException("Unexpected type [" + part + ']');
      }
    }
  }

  public Record getRoot() {
    return root;
  }
}
