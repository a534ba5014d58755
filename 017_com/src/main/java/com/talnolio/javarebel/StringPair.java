/*
 * Holder for two string references exposed as public final fields.
 */
package com.talnolio.javarebel;

/*
 * A pair of strings
 *
 */
public class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
