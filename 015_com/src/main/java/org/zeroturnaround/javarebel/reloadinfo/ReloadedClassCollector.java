/*
 * Collects which classes were reloaded, and with which change types, and gives each caller key
 * only the changes made since that key's previous query. Reload events are merged into the newest
 * generation map. A query closes a non-empty generation by opening a new one, and it records for
 * each key the index that key reached. Both paths synchronize on the one shared instance.
 */
package org.zeroturnaround.javarebel.reloadinfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class ReloadedClassCollector implements ClassEventListener {
    private static final ReloadedClassCollector instance = new ReloadedClassCollector();

    /**
     * The generation receiving new events; it is always the last element of reloadedClasses.
     */
    private Map<Class<?>, Collection<ChangeType>> currentlyReloadedClasses = new WeakHashMap<>();
    private final List<Map<Class<?>, Collection<ChangeType>>> reloadedClasses = new ArrayList<>();
    /**
     * For each caller key, the generation index that was newest at that key's last query.
     */
    private final Map<Object, Integer> indexTracker = new WeakIdentityHashMap<>();

    private ReloadedClassCollector() {
        ReloaderFactory.getInstance().addClassReloadListener(this);
        reloadedClasses.add(currentlyReloadedClasses);
    }

    public static Map<Class<?>, Collection<ChangeType>> getReloadedClasses(Object key) {
        return instance.getReloadedClassesInternal(key);
    }

    private synchronized Map<Class<?>, Collection<ChangeType>> getReloadedClassesInternal(Object key) {
        // A new generation is opened only when the current one has events, so queries with no
        // reloads in between add nothing to the list.
        if (currentlyReloadedClasses.size() != 0) {
            currentlyReloadedClasses = new WeakHashMap<>();
            reloadedClasses.add(currentlyReloadedClasses);
        }

        int currentIndex = reloadedClasses.size() - 1;
        Integer indexWhenLastReturned = indexTracker.put(key, currentIndex);

        if (indexWhenLastReturned == null || indexWhenLastReturned == currentIndex) { //first call or no new classes since last call
            return Collections.emptyMap();
        }
        else {
            // Example: key A last saw index 0, X was reloaded into generation 0 and Y into 1, and
            // this query opened 2; the loop below merges 0 and 1 into {X, Y}.
            Map<Class<?>, Collection<ChangeType>> result = new HashMap<>(
                    reloadedClasses.get(indexWhenLastReturned)
            );

            //overlay newer records
            for (int i = indexWhenLastReturned + 1; i < currentIndex; i++) {
                reloadedClasses.get(i).forEach((clazz, reasons) ->
                        result.merge(clazz, reasons, ReloadedClassCollector::merge)
                );
            }

            return result;
        }
    }

    /**
     * Union of both sets in ChangeType's natural order with duplicates dropped; neither input is
     * changed.
     */
    static Collection<ChangeType> merge(Collection<ChangeType> first, Collection<ChangeType> second) {
        Set<ChangeType> result = new TreeSet<>(first);
        result.addAll(second);
        return result;
    }

    @Override
    public synchronized void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changes) throws Exception {
        // A second event for the same class in one generation merges its changes with the earlier
        // ones.
        currentlyReloadedClasses.merge(klass, changes == null ? Collections.<ChangeType>emptySet() : changes, ReloadedClassCollector::merge);
    }

    @Override
    public int priority() {
        return PRIORITY_CORE;
    }
}
