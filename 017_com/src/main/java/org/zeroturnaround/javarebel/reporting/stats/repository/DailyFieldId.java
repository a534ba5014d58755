/*
 * Defines a fixed, enum-like set of eleven per-day stat fields, each with a name, an ordinal and
 * an index; in every constant the index equals the ordinal, running from 0 to 10. Lookup by name
 * goes through EnumBase, and values() returns a fresh copy of the constant list.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

import com.talnolio.javarebel.EnumBase;

public final class DailyFieldId extends EnumBase {
	
	public static final DailyFieldId STARTUP_COUNT = new DailyFieldId("STARTUP_COUNT", 0, 0);
	public static final DailyFieldId RELOAD_COUNT = new DailyFieldId("RELOAD_COUNT", 1, 1);
	public static final DailyFieldId REMOTE_SYNC_COUNT = new DailyFieldId("REMOTE_SYNC_COUNT", 2, 2);
	public static final DailyFieldId TRACKED_RELOAD_COUNT = new DailyFieldId("TRACKED_RELOAD_COUNT", 3, 3);
	public static final DailyFieldId DEPLOY_COUNT = new DailyFieldId("DEPLOY_COUNT", 4, 4);
	public static final DailyFieldId TOTAL_DEPLOY_TIME = new DailyFieldId("TOTAL_DEPLOY_TIME", 5, 5);
	public static final DailyFieldId RELOADABLE_CLASSES_COUNT = new DailyFieldId("RELOADABLE_CLASSES_COUNT", 6, 6);
	public static final DailyFieldId MAX_HEAP_SIZE = new DailyFieldId("MAX_HEAP_SIZE", 7, 7);
	public static final DailyFieldId MAX_MEMORY_USED = new DailyFieldId("MAX_MEMORY_USED", 8, 8);
	public static final DailyFieldId TOTAL_STARTUP_TIME = new DailyFieldId("TOTAL_STARTUP_TIME", 9, 9);
	public static final DailyFieldId TRACKED_STARTUP_COUNT = new DailyFieldId("TRACKED_STARTUP_COUNT", 10, 10);
	/**
	 * A new field needs the next free ordinal and index, 11, and must also be added to $VALUES.
	 */
	public final int index;

	private static final DailyFieldId[] $VALUES = {STARTUP_COUNT, RELOAD_COUNT, REMOTE_SYNC_COUNT,
			TRACKED_RELOAD_COUNT, DEPLOY_COUNT, TOTAL_DEPLOY_TIME, RELOADABLE_CLASSES_COUNT, MAX_HEAP_SIZE,
			MAX_MEMORY_USED, TOTAL_STARTUP_TIME, TRACKED_STARTUP_COUNT};

	public static DailyFieldId[] values() {
		// Cloning stops callers from changing the shared array, whose order follows the ordinals.
		return $VALUES.clone();
	}

	// Looks up a constant by name through the enum base class.
	public static DailyFieldId valueOf(String name) {
		return EnumBase.valueOf(DailyFieldId.class, name);
	}
	
	/**
	 * The constructor is private, so the constants above are the only instances.
	 */
	private DailyFieldId(String name, int ordinal, int id) {
		super(name, ordinal);
		this.index = id;
	}	
}
