/*
 * Holds what a reflective hook produced: a value that is either final on success or mapped on
 * failure, the arguments to go with a failure, and an optional mapper used only by deferred
 * results.
 */
package com.talnolio.javarebel;

public class HookResult {
    private boolean success;
    private Object value;
    private ResultMapper mapper;
    private Object[] args;

    private HookResult(boolean success, Object value, ResultMapper mapper, Object[] args) {
        this.success = success;
        this.value = value;
        this.mapper = mapper;
        this.args = args;
    }

    static HookResult success(Object value) {
        return new HookResult(true, value, null, null);
    }

    static HookResult failure(Object mappedValue, Object[] args) {
        return new HookResult(false, mappedValue, null, args);
    }

    static HookResult deferred(Object mappedValue, ResultMapper mapper, Object[] args) {
        return new HookResult(false, mappedValue, mapper, args);
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getValue() {
        return value;
    }

    public Object getRawValue() {
        return value;
    }

    /**
     * Only deferred sets a mapper, so results built by success or failure return the given value
     * unchanged.
     */
    public Object applyMapper(Object value) {
        return mapper == null ? value : mapper.apply(value);
    }

    public Object[] getArgs() {
        return args;
    }
}
