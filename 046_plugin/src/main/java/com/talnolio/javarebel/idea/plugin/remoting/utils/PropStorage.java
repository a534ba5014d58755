/*
 * Holds an editable copy of a keyed property set next to a snapshot of its last committed state,
 * and notifies per-key listeners on change. init() asks the subclass to fill the snapshot and
 * copies it into the working map. set() then changes only the working map. restore() reverts it to
 * the snapshot, and fixState() commits it as the new snapshot. saveStorage() hands every working
 * entry to the subclass. Neither map ever holds a null value, because init drops null values and
 * set removes the key instead.
 */
package com.talnolio.javarebel.idea.plugin.remoting.utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

@NotThreadSafe
public abstract class PropStorage<K> {

    private final Map<K, Object> storage;
    private final Map<K, Object> orig;
    /**
     * Uses one HashSet per key, so registering an equal listener twice for the same key stores it
     * once.
     */
    private final Map<K, Set<ActionListener>> listeners = new HashMap<K, Set<ActionListener>>();

    public PropStorage() {
        storage = new HashMap<K, Object>();
        orig = new HashMap<K, Object>();
    }

    public void registerKeyListener(final @NotNull K key, final @NotNull ActionListener l) {
        Set<ActionListener> set = listeners.get(key);
        if (set == null) {
            set = new HashSet<ActionListener>();
            listeners.put(key, set);
        }
        set.add(l);
    }

    public void unregisterKeyListener(final @NotNull K key, final @NotNull ActionListener l) {
        Set<ActionListener> set = listeners.get(key);
        if (set != null) {
                set.remove(l);
        }
    }

    public final @NotNull PropStorage init() {
        orig.clear();
        doInitStorage(orig);
        // Removes entries the subclass filled with null so that later equals() calls on stored
        // values cannot hit null.
        for (final Iterator<Map.Entry<K, Object>> iter = orig.entrySet().iterator(); iter.hasNext(); ) {
            if (iter.next().getValue() == null) {
                iter.remove();
            }
        }
        storage.clear();
        storage.putAll(orig);
        return this;
    }

    protected abstract void doInitStorage(@NotNull Map<K, Object> map);

    public void restore() {
        storage.clear();
        storage.putAll(orig);

        // Notifies every key that has listeners, whether or not its value changed.
        for (final K k : listeners.keySet()) {
            notifyListenersForKey(k);
        }
    }

    /**
     * Makes the current edits the new baseline, so hasChangedAny and isStorageChanged report false
     * until the next set().
     */
    public void fixState() {
        orig.clear();
        orig.putAll(storage);

        for (final K k : listeners.keySet()) {
            notifyListenersForKey(k);
        }
    }


    public final void saveStorage() {
        for (final Map.Entry<K, Object> v : storage.entrySet()) {
            processValueToSave(v.getKey(), v.getValue());
        }
    }

    protected abstract void processValueToSave(@Nonnull K key, @Nonnull Object value);

    public boolean hasChangedAny(K... keys) {
        for (K k : keys) {
            // A key absent from both maps counts as unchanged, so unknown keys are skipped.
            if (!orig.containsKey(k) && !storage.containsKey(k)) {
                continue;
            }
            if (orig.containsKey(k) && !storage.containsKey(k)) {
                return true;
            }
            if (!orig.containsKey(k) && storage.containsKey(k)) {
                return true;
            }
            // Both maps hold the key here, and neither holds null values, so both sides of
            // equals() are non-null.
            if (!orig.get(k).equals(storage.get(k))) {
                return true;
            }
        }
        return false;
    }

    public boolean isStorageChanged() {
        boolean changed = false;
        // With equal sizes, finding every snapshot key in storage means both maps have the same
        // key set. Example: orig {a=1, b=2} and storage {a=1, c=2} have size 2 each, but a missing
        // "b" marks the storage as changed.
        if (storage.size() == orig.size()) {
            for (K key : orig.keySet()) {
                if (storage.containsKey(key)) {
                    if (orig.get(key).equals(storage.get(key))) {
                        continue;
                    }
                }
                changed = true;
                break;
            }
        } else {
            changed = true;
        }
        return changed;
    }

    public void set(final @NotNull K key,final  @Nullable Object obj) {
        // Passing null deletes the key, and listeners fire only if a value was actually removed.
        if (obj == null) {
            if (storage.remove(key) != null) {
                notifyListenersForKey(key);
            }
        } else {
            // Listeners fire on every non-null put, even when the new value equals the old one.
            storage.put(key, obj);
            notifyListenersForKey(key);
        }
    }

    private void notifyListenersForKey(final @NotNull K key) {
        final Set<ActionListener> set = listeners.get(key);
        if (set != null) {
            // Runs the listeners through SwingUtils.safeSwingOperation, and each event carries
            // this storage as its source, id 0 and key.toString() as its command.
            SwingUtils.safeSwingOperation(() -> {
                for (final ActionListener l : set) {
                    l.actionPerformed(new ActionEvent(PropStorage.this, 0, key.toString()));
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(final @NotNull K key) {
        // The cast is unchecked, so a wrong type surfaces as ClassCastException where the caller
        // uses the result.
        return (T) storage.get(key);
    }


}
