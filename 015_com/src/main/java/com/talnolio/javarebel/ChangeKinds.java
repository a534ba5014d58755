/*
 * Two string constants naming change kinds: an addition or change, and a deletion.
 */
package com.talnolio.javarebel;

public class ChangeKinds {
    public final static String ADD_CHANGE = "add/change";

    public final static String DELETE = "delete";
}
