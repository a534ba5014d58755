package com.talnolio.javarebel;

/**
 * MapIterator that is always empty.
 *
 */
public class EmptyMapIterator extends AbstractEmptyIterator implements EmptyAwareIterator, MapIteratorExt {

    /**
     * This shared instance is meant for use. The constructor is protected and only open to
     * subclasses.
     */
    public static final MapIteratorExt INSTANCE = new EmptyMapIterator();

    /**
     * Constructor.
     * Use the static instance instead.
     */
    protected EmptyMapIterator() {
    }

}
