/*
 * Severity type with two values built on EnumBase: ERROR with id 0 and WARNING with id 1.
 * isError() compares against the shared ERROR instance.
 */
package com.talnolio.javarebel;

public final class MessageLevel extends EnumBase {

    public final static MessageLevel ERROR = new MessageLevel("ERROR", 0);
    public final static MessageLevel WARNING = new MessageLevel("WARNING", 1);

    private final static MessageLevel[] VALUES = new MessageLevel[] { ERROR, WARNING };

    private MessageLevel(String name, int id) {
        super(name, id);
    }

    public boolean isError() {
        return ERROR.equals(this);
    }

}
