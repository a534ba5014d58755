/*
 * Orders reload trackers by ascending id, behind a raw Comparator that casts each argument.
 */
package com.talnolio.reload;

import java.util.Comparator;

final class ChangesetComparator implements Comparator {
    public int compareChangesets(ReloadTracker tracker1, ReloadTracker tracker2) {
        // Ids 3 and 5 give -1.
        return tracker1.getId() < tracker2.getId() ? -1 : tracker1.getId() == tracker2.getId() ? 0 : 1;
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        // Non-ReloadTracker arguments throw ClassCastException here.
        return compareChangesets((ReloadTracker) arg0, (ReloadTracker) arg1);
    }
}
