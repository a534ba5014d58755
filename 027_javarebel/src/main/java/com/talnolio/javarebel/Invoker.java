package com.talnolio.javarebel;

/**
 * Holds a closure call: the closure, its target, the arguments and whether it
 * is a super call.
 */
public class Invoker {
    /**
     * closure, target and params are null when built with the boolean-only constructor.
     */
    public Closure closure;
    public Object target;
    public Object[] params;
    public boolean superCall = false;

    public Invoker(Closure closure, Object target, Object[] params, boolean superCall) {
        this.closure = closure;
        this.target = target;
        this.params = params;
        this.superCall = superCall;
    }

    /**
     * superCall keeps its default of false.
     */
    public Invoker(Closure closure, Object target, Object[] params) {
        this.closure = closure;
        this.target = target;
        this.params = params;
    }

    /**
     * Sets only superCall; closure, target and params stay null.
     */
    public Invoker(boolean superCall) {
        this.superCall = superCall;
    }

    public String toString() {
        return "Invoker method " + closure
                + " with target " + target
                + " and args " + params;
    }
}
