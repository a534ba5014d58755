/*
 * Four int counters that package code updates directly; totalBeanDefCount returns their sum.
 */
package org.zeroturnaround.javarebel.spring;

class CountData {

    int singleton;

    int nonsingleton;

    int abstracts;

    int errors;

    /**
     * @return sum of fields
     */
    final int totalBeanDefCount() {
        return singleton + nonsingleton + abstracts + errors;
    }
}
