package com.talnolio.javarebel;

/**
 * Thread local holding a separate counter per thread.
 */
class ThreadLocalContext extends ThreadLocal {

    /**
     * Returns a new context.
     * 
     * @return new context.
     */
    protected Object initialValue() {
        // Each thread gets its own Counter2 on its first get(), so counts are never shared between
        // threads.
        return new Counter2();
    }
    
}
