/*
 * Keeps the list of used containers in a single preference entry. Entries are separated by "|",
 * and the attributes within an entry by spaces; attributes are URL-decoded as UTF-8 when read.
 * reportUsedContainer, reached through the listener from createListener, puts a new entry first
 * inside a preferences transaction and retries until it succeeds. getUsedContainers parses the
 * entry back into objects with four attributes, and clearUsedContainers removes it.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction.TransactionAbortedException;

public class UsedContainerManager {
    private static final Logger log = LoggerFactory.getLogger("Core-Stat");
    private static final String PREF_KEY_USED_CONTAINERS = "used_containers";

    private final Preferences prefs;

    public UsedContainerManager(Preferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Returns used containers. Never null.
     */
    public UsedContainer[] getUsedContainers() {
        String containerString = prefs.get(PREF_KEY_USED_CONTAINERS);
        // A missing or whitespace-only entry gives an empty array without any parsing.
        if (isBlank(containerString)) {
            return new UsedContainer[0];
        }
        String[] containers = containerString.trim().split("\\|");
        List<UsedContainer> usedContainers = new ArrayList<UsedContainer>();
        for (String container : containers) {
            // Example: "a%20b c" splits into "a%20b" and "c", which decode to "a b" and "c". Two
            // adjacent spaces produce an empty attribute, and that attribute becomes null below.
            String[] attributeArray = container.trim().split(" ");
            for (int i = 0; i < attributeArray.length; i++) {
                try {
                    attributeArray[i] = URLDecoder.decode(attributeArray[i], "UTF-8");
                    if (attributeArray[i].isEmpty()) {
                        attributeArray[i] = null;
                    }
                } catch (Exception e) {
                    // If decoding fails, the raw text is kept and only a warning is logged.
                    log.warn("bad encoding in " + attributeArray[i], e);
                }
            }
            if (attributeArray.length == 0) {
                log.error("Incorrect format of container string '" + containerString + "': container info is a blank string");
                continue;
            }

            // missing attributes are padded with nulls
            attributeArray = Arrays.copyOf(attributeArray, 4);
            // Arrays.copyOf also truncates, so a fifth or later attribute is dropped.
            usedContainers.add(new UsedContainer(attributeArray[0], attributeArray[1], attributeArray[2], attributeArray[3]));
        }
        return usedContainers.toArray(new UsedContainer[] {});
    }

    private boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Saves reported container to preferences, retrying on concurrent modification.
     */
    final void reportUsedContainer(String container) {

        // Blank input is rejected before any transaction is opened, so this method never adds a
        // blank entry.
        if (isBlank(container)) {
            throw new IllegalArgumentException("Reported container name should bo non-blank string!");
        }
        // oldValue is passed along with newValue so that the transaction can detect a concurrent
        // change. On an abort the read and compose steps repeat with the fresh stored value, and
        // there is no retry limit.
        while (true) {
            try {
                PreferencesTransaction transaction = new PreferencesTransaction();
                String oldValue = prefs.get(PREF_KEY_USED_CONTAINERS);
                String newValue = composeContainersStr(container, oldValue);
                transaction.put(PREF_KEY_USED_CONTAINERS, oldValue, newValue);
                prefs.run(transaction);
                return;
            } catch (TransactionAbortedException e) {
                log.debug("concurrent modification when saving used containers, retrying", e);
            }
        }
    }

    /**
     * Builds the new list with the reported container first, followed by the old entries in their
     * order; the LinkedHashSet drops duplicates. Example: container "b" with old value "a|b|c"
     * gives "b|a|c". A blank old value, or one equal to the container, gives just the trimmed
     * container.
     */
    private String composeContainersStr(String container, String oldValue) {
        container = container.trim();

        if (isBlank(oldValue) || oldValue.equals(container)) {
            return container;
        } else {
            Set<String> containers = new LinkedHashSet<String>();
            containers.add(container);
            oldValue = oldValue.trim();
            String[] oldContainers = oldValue.split("\\|");
            for (String oldContainer : oldContainers) {
                containers.add(oldContainer.trim());
            }

            StringBuilder result = new StringBuilder();
            for (String cont : containers) {
                result.append(cont).append('|');
            }
            // Removes the trailing "|". The set always holds at least the new container, so the
            // builder is never empty at this point.
            result.setLength(result.length() - 1);
            return result.toString();
        }
    }

    /**
     * Each call returns a new listener bound to this manager.
     */
    public StatisticsCollector.ItemAddedListener createListener() {
        return new ContainerIdentifierListener(this);
    }

    /**
     * Removes the whole stored entry at once rather than editing individual containers.
     */
    public void clearUsedContainers() {
        prefs.remove(PREF_KEY_USED_CONTAINERS);
    }
}
