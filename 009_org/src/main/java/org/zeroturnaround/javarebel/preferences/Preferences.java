package org.zeroturnaround.javarebel.preferences;

import java.util.List;

/**
 * This is the core interface to jrebel.prefs, a compressed file that holds 
 * state information that persists beyond a single JVM execution.
 *
 */
public interface Preferences extends ReadOnlyPreferences {

	public static final String STORE_ENCODING = "UTF-8";

	public List<String> keys();

	public boolean containsKey(String key);

	public String get(String key);

	public String get(String key, String defaultValue);
	
	public long getLong(String key, long defaultValue);

	public int getInt(String key, int defaultValue);

	public Boolean getBoolean(String key);

	public boolean getBoolean(String key, boolean defaultValue);

	public byte[] getBytes(String key);

	public byte[] getBytes(String key, byte[] defaultValue);

	/**
	 * Both implementations return an in-memory copy; the file-backed one takes it from a single
	 * locked read, and later changes to the store do not appear in it.
	 */
	public PreferencesSnapshot snapshot();
	
	/**
	 * Allows modification of the contents in an atomic operation across multiple threads and processes
	 * 
	 * @see PreferencesTransaction
	 */
	public void run(PreferencesTransaction op);

	public void put(String key, String value);

	public void putInt(String key, int value);

	public void putLong(String key, long value);

	public void putBoolean(String key, boolean value);
	
	public void putBytes(String key, byte[] value);

	public void remove(String key);

	public void setWritingEnabled(boolean enabled);

	/**
	 * @see PreferencesTransaction
	 */
	public void clear();
}
