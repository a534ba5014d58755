/*
 * Orders ModuleInfo objects by descending rank. Ranks 5 and 3 compare as -1, so rank 5 sorts
 * first, and equal ranks compare as 0.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class ModuleRankComparator implements Comparator {
    final ModuleInfo owner;

    ModuleRankComparator(ModuleInfo moduleInfo) {
        this.owner = moduleInfo;
    }

    /**
     * Only the two arguments' ranks are used.
     */
    public int compareByRank(ModuleInfo module1, ModuleInfo module2) {
        if (module1.rank > module2.rank) {
            return -1;
        }
        if (module2.rank > module1.rank) {
            return 1;
        }
        return 0;
    }

    @Override // java.util.Comparator
    public int compare(Object o1, Object o2) {
        return compareByRank((ModuleInfo) o1, (ModuleInfo) o2);
    }
}
