package org.zeroturnaround.javarebel.retrocollection;

/**
 * Interface to /reflect/ all supported interface.
 */
public interface RetroBlockingQueue<E> {

    public boolean contains(Object obj);

    public boolean add(E o);

    /**
     * The timeout is in milliseconds.
     */
    public E poll(long timeout) throws InterruptedException;

}
