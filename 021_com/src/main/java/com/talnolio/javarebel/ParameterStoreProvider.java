package com.talnolio.javarebel;

/**
 * Hands out the root parameter store: the parent of every store made with the no-argument
 * constructor. The root is made once, on first use, and has no parent itself.
 */
class ParameterStoreProvider {
    private ParameterStore root = null;

    public synchronized ParameterStore get() {
        if ( this.root==null )
            this.root = new ParameterStore((ParameterStore) null);
        return this.root;
    }
}
