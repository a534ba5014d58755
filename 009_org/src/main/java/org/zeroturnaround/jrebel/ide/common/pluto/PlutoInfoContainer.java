/*
 * Builds a tree of named records from text that StepParser splits into headings and blocks. The
 * constructor reads results in order, keeping the current record and its depth. Headings of levels
 * 1 to 4 become nested records, and each non-blank text or code block is added as an item to the
 * latest heading. seekLevel climbs back to the right ancestor before a heading is attached.
 * getOrCreateNew merges headings with the same name, ignoring case, into one record. After
 * construction, findForPath walks names down from the root, and extractUniqueNames collects the
 * names found at a given depth.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlutoInfoContainer
{
  /**
   * The root has neither parent nor parsed heading, so its name is null; every level-1 heading
   * becomes its child.
   */
  private final Record root = new Record(null, null);

  public PlutoInfoContainer(String text)
    {
      StepParser parser = new StepParser(text);
      // Depth of current; 0 while no heading has been seen and current is still null.
      int level = 0;
      Record current = null;
  
      while (true)
      {
        StepParser.Result part = parser.next();
  
        if (part == null)
        {
          break;
        }
  
        switch (part.getType())
        {
          case LEVEL1:
          {
            // A level-1 heading always attaches to the root, whatever the current depth; a
            // repeated name reuses the existing record, so items from both sections end up
            // together.
            current = getOrCreateNew(root, part);
            level = 1;
            break;
          }
          case LEVEL2:
          {
            if (current == null)
            {
              throw new IllegalStateException("Current record must not be null");
            }
  
            // A level-2 heading right after a level-1 one gets current itself as parent; after a
            // level-3 heading it climbs up two parents.
            current = getOrCreateNew(seekLevel(current, level, 1), part);
            level = 2;
            break;
          }
          case LEVEL3:
          {
            if (current == null)
            {
              throw new IllegalStateException("Current record must not be null");
            }
  
            current = getOrCreateNew(seekLevel(current, level, 2), part);
            level = 3;
            break;
          }
          case LEVEL4:
          {
            if (current == null)
            {
              throw new IllegalStateException("Current record must not be null");
            }
  
            current = getOrCreateNew(seekLevel(current, level, 3), part);
            level = 4;
            break;
          }
          case CODE:
          case TEXT:
          {
            // Blank blocks are dropped even before the first heading; only a non-blank block with
            // no heading throws.
            String trimmed = part.getText().trim();
            if (trimmed.isEmpty())
            {
              break;
            }
  
            if (current == null)
            {
              throw new IllegalStateException("Detected item without record [" + part + ']');
            }
            current.addItem(part);
            break;
          }
          default:
          {
            throw new IllegalArgumentException("Unexpected type [" + part + ']');
          }
        }
      }
    }

  public Record getRoot()
  {
    return root;
  }

  /**
   * A null array or any null name gives null; an empty array gives the root.
   */
  @Nullable
  public Record findForPath(@Nullable String ... names)
  {
    if (names == null)
    {
      return null;
    }

    Record result = getRoot();

    for (String name : names)
    {
      if (name == null)
      {
        return null;
      }

      result = result.findRecordForName(name);
      if (result == null)
      {
        return null;
      }
    }

    return result;
  }

  @NotNull
  private static Record seekLevel(@NotNull Record current, int currentlevel, int neededLevel)
  {
    // Climbing only goes upward: from level 3 to needed level 1 takes two getParent calls, while a
    // level-3 heading straight after a level-1 one fails, because 2 is greater than 1.
    if (currentlevel == neededLevel)
    {
      return current;
    }
    else if (neededLevel > currentlevel)
    {
      throw new IllegalStateException("Detected broken hierarchy [" + current + "] needed level = " + neededLevel + ", current level = " + currentlevel);
    }
    else
    {
      while (neededLevel < currentlevel)
      {
        current = current.getParent();
        currentlevel--;
      }
    }
    return current;
  }

  @NotNull
  private static Record getOrCreateNew(@NotNull Record current, @NotNull StepParser.Result part)
  {
    // Heading text is compared untrimmed but case-insensitively, so "Setup" and "SETUP" share one
    // record and keep the spelling seen first.
    Record rec = current.findRecordForName(part.getText());
    if (rec == null)
    {
      rec = new Record(current, part);
    }
    return rec;
  }

  @NotNull
  public List<String> extractUniqueNames(@NotNull Record record, int level)
  {
    // Level 0 gives the record's own name, level 1 its children's names, level 2 its
    // grandchildren's names. Duplicates are removed by exact, case-sensitive match, and the order
    // of first appearance is kept.
    if (level <= 0)
    {
      return Collections.singletonList(record.getName());
    }
    int nextLevel = level - 1;

    List<String> result = new ArrayList<String>();
    for (Record r : record.getRecords())
    {
      for (String s : extractUniqueNames(r, nextLevel))
      {
        if (!result.contains(s))
        {
          result.add(s);
        }
      }
    }

    return result;
  }

  public static final class Record
  {
    /**
     * Null for the root and for records made from plain text; isFake tells the text-only kind
     * apart.
     */
    private final StepParser.Result parsed;
    private final Record parent;
    private final String text;
    private final List<Record> records = new ArrayList<Record>();
    private final List<StepParser.Result> items = new ArrayList<StepParser.Result>();

    Record(Record parent, StepParser.Result parsed)
    {
      this.parent = parent;
      this.parsed = parsed;
      this.text = null;

      // Linking into the parent's list here is what builds the tree; getOrCreateNew keeps no other
      // reference to new records.
      if (this.parent != null)
      {
        this.parent.records.add(this);
      }
    }

    /**
     * A record made this way is never added to any parent's list, so findRecordForName never sees
     * it.
     */
    Record(String text)
    {
      this.parent = null;
      this.parsed = null;
      this.text = text;
    }

    public boolean isFake()
    {
      return parsed == null && text != null;
    }

    public String getName()
    {
      return parsed == null ? text : parsed.getText();
    }

    public StepParser.Result getParsed()
    {
      return parsed;
    }

    private void addItem(StepParser.Result item)
    {
      items.add(item);
    }

    @Nullable
    public Record findRecordForName(String name)
    {
      for (Record r : records)
      {
        // Children are only added through getOrCreateNew, which always passes a parsed heading, so
        // parsed is non-null here.
        if (r.parsed.getText().equalsIgnoreCase(name))
        {
          return r;
        }
      }
      return null;
    }

    public Record getParent()
    {
      return parent;
    }

    public List<Record> getRecords()
    {
      return records;
    }

    public List<StepParser.Result> getItems()
    {
      return items;
    }

    @Override
    public String toString()
    {
      return parsed == null ? text : parsed.getText();
    }
  }
}
