/*
 * Defines a fixed set of event-type constants, each with a type name and lowercase alias strings,
 * and resolves type names to those constants through a static map keyed by the uppercase name.
 * Script stores look scripts up by aliases, not by type name. Several types share an alias
 * ("appHidden", "appUp", "finally"), so those types retrieve the same scripts. The constants are
 * built by field initializers before the static block fills the map, so valueOf works as soon as
 * the class is initialized.
 */
package com.talnolio.liverebel.util.exec;

import java.util.HashMap;
import java.util.Map;

public class ScriptEventType {
	
	// INIT: On start, when declaration of scripts for other events are loaded.
	public static final ScriptEventType INIT = new ScriptEventType("INIT", new String[] { "init" });
	
	/**
	 * These three constants pass true for the fromOldVersion flag; every other constant gets
	 * false.
	 */
	public static final ScriptEventType BLOCKED_BEFORE_UPDATE = new ScriptEventType("BLOCKED_BEFORE_UPDATE", new String[] { "appHidden" }, true);
	public static final ScriptEventType BEFORE_UNDEPLOY = new ScriptEventType("BEFORE_UNDEPLOY", new String[] { "appHidden" }, true);
	public static final ScriptEventType BEFORE_STOP = new ScriptEventType("BEFORE_STOP", new String[] { "appDown" }, true);
	public static final ScriptEventType ON_OFFLINE = new ScriptEventType("ON_OFFLINE", new String[] { "serverDown" });
	public static final ScriptEventType AFTER_START = new ScriptEventType("AFTER_START", new String[] { "serverUp" });
	public static final ScriptEventType BLOCKED_AFTER_UPDATE = new ScriptEventType("BLOCKED_AFTER_UPDATE", new String[] { "appUp" });
	public static final ScriptEventType AFTER_DEPLOY = new ScriptEventType("AFTER_DEPLOY", new String[] { "appUp" });
	public static final ScriptEventType AFTER_UPDATE = new ScriptEventType("AFTER_UPDATE", new String[] { "appVisible" });
	
	public static final ScriptEventType FINALLY = new ScriptEventType("FINALLY", new String[] { "finally" });
	public static final ScriptEventType FINALLY_LOCAL = new ScriptEventType("FINALLY_LOCAL", new String[] { "finally" });
	
	/**
	 * Filled by the static block below, which must follow the constant declarations so that every
	 * value it puts is already non-null.
	 */
	private static Map map = new HashMap();
	
	static
	{
		map.put("INIT", INIT);
		
		map.put("BLOCKED_BEFORE_UPDATE", BLOCKED_BEFORE_UPDATE);
		map.put("BLOCKED_AFTER_UPDATE", BLOCKED_AFTER_UPDATE);
		map.put("AFTER_UPDATE", AFTER_UPDATE);
		
		map.put("FINALLY", FINALLY);
		map.put("FINALLY_LOCAL", FINALLY_LOCAL);
		
		map.put("BEFORE_UNDEPLOY", BEFORE_UNDEPLOY);
		map.put("BEFORE_STOP", BEFORE_STOP);
		map.put("ON_OFFLINE", ON_OFFLINE);
		map.put("AFTER_START", AFTER_START);
		map.put("AFTER_DEPLOY", AFTER_DEPLOY);
	}
	
	private final String type;
	private final String[] aliases;
	private boolean isFromOldVersion;
	
	
	/**
	 * Types built through these two constructors get an empty alias array, so alias-based store
	 * lookups for them return an empty collection.
	 */
	private ScriptEventType(String type)
	{
		this(type, false);
	}
	
	private ScriptEventType(String type, boolean fromOldVersion) {
		this.type = type;
		this.isFromOldVersion = fromOldVersion;
		this.aliases = new String[0];
	}
	
	private ScriptEventType(String type, String[] aliases) {
		this(type, aliases, false);
	}
	
	private ScriptEventType(String type, String[] aliases, boolean fromOldVersion) {
		this.type = type;
		this.aliases = aliases;
		this.isFromOldVersion = fromOldVersion;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * Returns the stored array directly, not a copy.
	 */
	public String[] getAliases() {
		return aliases;
	}
	
	public String toString() {
		return "ScriptEventType [type=" + type + "]";
	}

	/**
	 * The lookup ignores case because the input is uppercased before the map read, so
	 * "after_deploy" resolves to AFTER_DEPLOY. A null or unknown name throws
	 * IllegalArgumentException rather than returning null.
	 */
	public static ScriptEventType valueOf(String type)
	{
		if (type == null)
		{
			throw new IllegalArgumentException("Type must not be null");
		}
		String upperType = type.toUpperCase();
		ScriptEventType ret = (ScriptEventType) map.get(upperType);
		if (ret == null)
		{
			throw new IllegalArgumentException("Type " + upperType + " doesn't exist");
		}
		return ret;
	}
	
	public boolean isFromOldVersion()
	{
		return this.isFromOldVersion;
	}
}
