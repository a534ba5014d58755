/*
 * Records operations and applies them in order to a copy of a state map, leaving the input
 * untouched. A conditional put compares the current bytes with an expected value and throws
 * TransactionAbortedException on a mismatch, which discards the copy and aborts the whole
 * transaction. Builder methods return this so calls can be chained.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesTransaction {

	private final List<Operation> operationList = new ArrayList<Operation>();

	public Map<String, byte[]> apply(Map<String, byte[]> state) throws TransactionAbortedException {
		// This is a shallow copy, so value arrays are shared with the input map and later
		// operations replace entries rather than changing arrays.
		Map<String, byte[]> copy = new HashMap<String, byte[]>(state);
		for (Operation op : operationList) {
			op.apply(copy);
		}
		return copy;
	}

	public PreferencesTransaction put(final String key, final String expectedOldValue, final String newValue) {
		putBytes(key, PreferenceConverter.encodeString(expectedOldValue), PreferenceConverter.encodeString(newValue));
		return this;
	}

	public PreferencesTransaction put(final String key, final String newValue) {
		putBytes(key, PreferenceConverter.encodeString(newValue));
		return this;
	}


	public PreferencesTransaction putLong(final String key, final long newValue) {
		putBytes(key, PreferenceConverter.encodeLong(newValue));
		return this;
	}

	public PreferencesTransaction updateString(final String key, final UnaryOperator<String> op) {
		operationList.add(new Operation() {
			public void apply(Map<String, byte[]> state) throws TransactionAbortedException {
				String oldValue = PreferenceConverter.decodeString(state.get(key));
				state.put(key, PreferenceConverter.encodeString(op.apply(oldValue)));
			}
		});
		return this;
	}

	public PreferencesTransaction putBytes(final String key, final byte[] expectedOldValue, final byte[] newValue) {
		operationList.add(new Operation() {
			public void apply(Map<String, byte[]> state) throws TransactionAbortedException {
				// Arrays.equals treats two nulls as equal, so a null expected value passes only
				// when the key is absent or maps to null.
				if (!Arrays.equals(state.get(key), expectedOldValue)) {
					throw new TransactionAbortedException(key);
				}
				state.put(key, newValue);
			}
		});
		return this;
	}

	public PreferencesTransaction putBytes(final String key, final byte[] newValue) {
		operationList.add(new Operation() {
			public void apply(Map<String, byte[]> state) {
				// A null newValue is stored as is, and FileStore's marshal drops such keys when it
				// writes the file.
				state.put(key, newValue);
			}
		});
		return this;
	}
	
	public static class TransactionAbortedException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public TransactionAbortedException(String key) {
			super("current value != expected: " + key);
		}
	}

	private interface Operation {

		public void apply(Map<String, byte[]> state) throws TransactionAbortedException;

	}

	public interface UnaryOperator<U> {

		U apply(U oldValue);

	}
}
