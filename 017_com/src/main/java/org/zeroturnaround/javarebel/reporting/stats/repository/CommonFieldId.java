/*
 * Defines a fixed, enum-like set of six common stat fields, each with a name, an ordinal and an
 * index; in every constant the index equals the ordinal, running from 0 to 5. Lookup by name goes
 * through EnumBase, and values() hands out a copy of the constant list.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

import com.talnolio.javarebel.EnumBase;

public final class CommonFieldId extends EnumBase {
	
	public static final CommonFieldId LAST_REDEPLOY_TIMESTAMP = new CommonFieldId("LAST_REDEPLOY_TIMESTAMP", 0, 0);
	public static final CommonFieldId FIRST_REDEPLOY_TIMESTAMP = new CommonFieldId("FIRST_REDEPLOY_TIMESTAMP", 1, 1);
	public static final CommonFieldId RELOAD_COUNT_SINCEHEARTBEAT = new CommonFieldId("RELOAD_COUNT_SINCEHEARTBEAT", 2, 2);
	public static final CommonFieldId TOTAL_RELOAD_COUNT = new CommonFieldId("TOTAL_RELOAD_COUNT", 3, 3);
	public static final CommonFieldId TOTAL_RESYNC_COUNT = new CommonFieldId("TOTAL_RESYNC_COUNT", 4, 4);
	public static final CommonFieldId LAST_REMOTE_SYNC_TIMESTAMP = new CommonFieldId("LAST_REMOTE_SYNC_TIMESTAMP", 5, 5);
	public final int index;

	/**
	 * Must list the constants in ordinal order, because values() returns them in this order.
	 */
	private static final CommonFieldId[] $VALUES = {LAST_REDEPLOY_TIMESTAMP, FIRST_REDEPLOY_TIMESTAMP,
			RELOAD_COUNT_SINCEHEARTBEAT, TOTAL_RELOAD_COUNT, TOTAL_RESYNC_COUNT, LAST_REMOTE_SYNC_TIMESTAMP};

	public static CommonFieldId[] values() {
		// Cloning stops callers from changing the shared array.
		return $VALUES.clone();
	}

	// Looks up a constant by name through the enum base class.
	public static CommonFieldId valueOf(String name) {
		return EnumBase.valueOf(CommonFieldId.class, name);
	}
	
	private CommonFieldId(String name, int ordinal, int id) {
		super(name, ordinal);
		this.index = id;
	}	
}
