/*
 * Records edits to a map of byte-array values as a queue of operations, then replays them in the
 * order they were added against a copy of a caller's map. Each builder method appends one
 * operation and returns this, so calls can be chained, and nothing reads or writes data until
 * apply runs. Conditional puts compare the current bytes with an expected array and throw
 * TransactionAbortedException on a mismatch. The typed put variants turn values into bytes through
 * PreferenceConverter before queuing a plain byte put.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesTransaction {

    /**
     * Insertion order is replay order, so later operations see the effects of earlier ones; for
     * example put("a", ...) followed by remove("a") leaves "a" absent.
     */
    private final List<Operation> operationList = new ArrayList<Operation>();

    public Map<String, byte[]> apply(Map<String, byte[]> current) throws TransactionAbortedException {
        // Only this copy is changed, so an abort part-way through leaves the caller's map as it
        // was; the copy is shallow, so value arrays are shared by reference.
        Map<String, byte[]> tmp = new HashMap<String, byte[]>(current);
        // An exception from any operation leaves the loop, and the partly changed copy is never
        // returned.
        for (Operation x : operationList) {
            x.apply(tmp);
        }
        return tmp;
    }

    /**
     * Stores the new value only if the current value equals the expected one;
     * otherwise applying the transaction aborts.
     */
    public PreferencesTransaction put(String key, String expected, String modifiedValue) {
        // The expected value is encoded the same way as stored values, so the byte comparison in
        // putBytes can match it.
        return putBytes(key, PreferenceConverter.encodeString(expected), PreferenceConverter.encodeString(modifiedValue));
    }

    public PreferencesTransaction put(String key, String modifiedValue) {
        return putBytes(key, PreferenceConverter.encodeString(modifiedValue));
    }

    public PreferencesTransaction putLong(String key, long modifiedValue) {
        return putBytes(key, PreferenceConverter.encodeLong(modifiedValue));
    }

    public PreferencesTransaction putInt(String key, int modifiedValue) {
        return putBytes(key, PreferenceConverter.encodeInt(modifiedValue));
    }

    public PreferencesTransaction putBool(String key, boolean modifiedValue) {
        return putBytes(key, PreferenceConverter.encodeBool(modifiedValue));
    }

    public PreferencesTransaction updateString(final String key, final UnaryOperator<String> op) {
        operationList.add(new Operation() {

            @Override
            public void apply(Map<String, byte[]> tmp) throws TransactionAbortedException {
                // The current value is read when the transaction is applied, not when it is
                // queued, so it includes changes made by operations queued earlier.
                String current = PreferenceConverter.decodeString(tmp.get(key));
                tmp.put(key, PreferenceConverter.encodeString(op.apply(current)));
            }
        });
        return this;
    }

    public PreferencesTransaction putBytes(final String key, final byte[] expected, final byte[] modifiedValue) {
        operationList.add(new Operation() {

            @Override
            public void apply(Map<String, byte[]> tmp) throws TransactionAbortedException {
                byte[] old = tmp.get(key);
                // Arrays.equals treats two nulls as equal, so a null expected array passes only
                // when the key is absent or mapped to null.
                if (!Arrays.equals(old, expected)) {
                    throw new TransactionAbortedException(key);
                }
                tmp.put(key, modifiedValue);
            }
        });
        return this;
    }

    public PreferencesTransaction putBytes(final String key, final byte[] modifiedValue) {
        operationList.add(new Operation() {

            @Override
            public void apply(Map<String, byte[]> tmp) {
                // Unconditional: overwrites whatever the key held, including a value set by an
                // earlier operation.
                tmp.put(key, modifiedValue);
            }
        });
        return this;
    }

    public PreferencesTransaction remove(final String key) {
        operationList.add(new Operation() {

            @Override
            public void apply(Map<String, byte[]> tmp) {
                tmp.remove(key);
            }
        });
        return this;
    }

    public PreferencesTransaction clear() {
        operationList.add(new Operation() {

            @Override
            public void apply(Map<String, byte[]> tmp) {
                // Wipes every key in the copy, including keys set by earlier operations, while
                // operations queued afterwards still apply on top of the empty map.
                tmp.clear();
            }
        });
        return this;
    }

    public boolean isTransactionEmpty() {
        // When this returns true, apply returns a plain copy of its input.
        return operationList.isEmpty();
    }

    private interface Operation {

        void apply(Map<String, byte[]> tmp) throws TransactionAbortedException;
    }

    public interface UnaryOperator<U> {

        U apply(U input);
    }

    /**
     * Unchecked, so it can leave Operation.apply and PreferencesTransaction.apply without being
     * declared; the message carries the key that failed.
     */
    public static class TransactionAbortedException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public TransactionAbortedException(String key) {
            super("current value != expected: " + key);
        }
    }
}
