package com.talnolio.javarebel;

/**
 * ListIterator that is always empty.
 *
 */
public class EmptyListIterator extends AbstractEmptyIterator implements EmptyAwareIterator, ListIteratorExt {

    /**
     * This shared instance is meant for use. The constructor is protected and only open to
     * subclasses.
     */
    static public final ListIteratorExt INSTANCE = new EmptyListIterator();

    /**
     * Constructor.
     * Use the static instance instead.
     */
    protected EmptyListIterator() {
    }

}
