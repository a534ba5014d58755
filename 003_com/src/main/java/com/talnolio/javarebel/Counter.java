/*
 * Holds an int value behind a synchronized getter, so reads take the instance lock; sync takes
 * that lock and does nothing else.
 */
package com.talnolio.javarebel;

import java.io.Serializable;

/**
 * Holds a counter value.
 */
public final class Counter implements Serializable
{
    protected int value;

    protected Counter()
    {
    }

    protected synchronized int getValue()
    {
        return this.value;
    }

    protected synchronized void sync()
    {
    }
}
