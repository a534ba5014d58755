/*
 * Holds three Items in a fixed order; asList returns them in that order.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.List;

final class Triple {
    final Item first;
    final Item second;
    final Item third;

    Triple(Item first, Item second, Item third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    List<Item> asList() {
        // The list is fixed-size, and it may hold nulls.
        return Arrays.asList(first, second, third);
    }
}
