/*
 * Passes each collected item whose key is "container-inf" and whose value is non-null to the
 * manager, which adds it to the stored list of used containers; every other item is ignored.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;

class ContainerIdentifierListener implements StatisticsCollector.ItemAddedListener {
    final UsedContainerManager myManager;

    ContainerIdentifierListener(UsedContainerManager manager) {
        myManager = manager;
    }

    @Override
    public void itemAdded(String key, String value) {
        if ("container-inf".equals(key) && value != null) {
            myManager.reportUsedContainer(value);
        }
    }

    @Override
    public String getType() {
        return "container-id";
    }
}
