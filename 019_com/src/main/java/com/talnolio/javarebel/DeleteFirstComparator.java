/*
 * Orders file changes so that deletions sort ahead of additions and updates.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class DeleteFirstComparator implements Comparator {
    final FileTransaction transaction;

    DeleteFirstComparator(FileTransaction transaction) {
        this.transaction = transaction;
    }

    public int compareDeleteFirst(FileChange f1, FileChange f2) {
        // Delete maps to 0 and anything else to 1: a delete against an add gives 0 - 1 = -1, so
        // the delete sorts first.
        return (f1.file.isDelete() ? 0:1) - (f2.file.isDelete() ? 0:1);
    }

    public int compare(Object f1, Object f2) {
        return this.compareDeleteFirst((FileChange)f1, (FileChange)f2);
    }
}
