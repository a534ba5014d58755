/*
 * Builds a tree of records from heading-marked text. The constructor pulls results from StepParser
 * one at a time. Each LEVEL1 to LEVEL4 heading becomes a child record one level below the nearest
 * shallower heading, and each non-blank TEXT or CODE result becomes an item of the most recent
 * heading. seekLevel climbs parent links to find where a heading belongs, and getOrCreateNew
 * reuses a sibling with the same name, so repeated headings merge their items. Callers walk the
 * result from getRoot.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.ArrayList;
import java.util.List;

public class PlutoInfoContainer {
	/**
	 * Node of the tree: records built from a parsed heading link into their parent, while records
	 * built from plain text stand alone and report isFake.
	 */
	public final static class Record {

		private final StepParser.Result parsed;
		private final List<Record> records = new ArrayList<Record>();
		private final List<StepParser.Result> items = new ArrayList<StepParser.Result>();
		private final Record parent;
		private final String text;

		/**
		 * Adds itself to the parent's child list, so creating a record with a non-null parent is
		 * enough to attach it.
		 */
		Record(Record parent, StepParser.Result parsed) {
			this.parent = parent;
			this.parsed = parsed;
			this.text = null;

			if (this.parent != null) {
				this.parent.records.add(this);
			}
		}

		Record(String text) {
			this.parent = null;
			this.parsed = null;
			this.text = text;
		}

		public boolean isFake() {
			return parsed == null && text != null;
		}

		public String getName() {
			return parsed == null ? text : parsed.getText();
		}

		public StepParser.Result getParsed() {
			return parsed;
		}

		private void addItem(StepParser.Result item) {
			items.add(item);
		}

		/**
		 * Compares each child's raw heading text without regard to case, surrounding spaces
		 * included, and returns the first hit or null.
		 */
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
			return parsed == null ? text : parsed.getText();
		}
	}


	/**
	 * Record with no parent, no heading and no text; its children are the LEVEL1 headings.
	 */
	private final Record root = new Record(null, null);

	/**
	 * Walks up from current, which sits at currentlevel, to the ancestor at neededLevel; asking
	 * for a deeper level means a level was skipped, and that throws. Example: current at 3 and a
	 * LEVEL2 heading asks for 1, so two parent steps are taken.
	 */
	private static Record seekLevel(Record current, int currentlevel, int neededLevel) {
		if (currentlevel == neededLevel) {
			return current;
		} else if (neededLevel > currentlevel) {
			throw new IllegalStateException("Detected broken hierarchy [" + current + "] needed level = " + neededLevel + ", current level = " + currentlevel);
		}
		while (currentlevel > neededLevel) {
			current = current.getParent();
			currentlevel -= 1;
		}
		return current;
	}

	/**
	 * An existing child with the same name (ignoring case) is returned instead of a new one, so
	 * later items of a repeated heading land in the first record.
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
		// Level 0 with current null until the first heading arrives; a LEVEL2 to LEVEL4 heading
		// before any LEVEL1 reaches seekLevel with a deeper needed level and throws.
		int level = 0;
		Record current = null;
		while (true) {
			StepParser.Result part = parser.next();
			if (part == null) {
				break;
			}
			switch (part.getType()) {
				case LEVEL1: {
					current = getOrCreateNew(root, part);
					level = 1;
					break;
				}
				case LEVEL2: {
					current = getOrCreateNew(seekLevel(current, level, 1), part);
					level = 2;
					break;
				}
				case LEVEL3: {
					current = getOrCreateNew(seekLevel(current, level, 2), part);
					level = 3;
					break;
				}
				case LEVEL4: {
					current = getOrCreateNew(seekLevel(current, level, 3), part);
					level = 4;
					break;
				}
				case CODE:
				case TEXT: {
					// Whitespace-only fragments, such as indentation between headings, are
					// dropped; any other fragment that comes before the first heading throws.
					String trimmed = part.getText().trim();
					if (!trimmed.isEmpty()) {
						if (current == null) {
							throw new IllegalStateException("Detected item without record [" + part + ']');
						}
						current.addItem(part);
					}
					break;
				}
				default: {
					throw new IllegalArgumentException("Unexpected type [" + part + ']');
				}
			}
		}
	}

	public Record getRoot() {
		return root;
	}

}
