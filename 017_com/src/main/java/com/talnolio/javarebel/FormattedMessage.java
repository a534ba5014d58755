/*
 * Carries a log message with its formatting arguments and an optional throwable; when a throwable
 * is given, the last argument is taken to be that throwable and is removed from the arguments.
 */
package com.talnolio.javarebel;

public class FormattedMessage {
    public static FormattedMessage EMPTY = new FormattedMessage(null);
    private String message;
    private Throwable throwable;
    private Object[] arguments;

    public FormattedMessage(String message) {
        this(message, null, null);
    }

    public FormattedMessage(String message, Object[] arguments, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
        if (throwable == null) {
            this.arguments = arguments;
        } else {
            this.arguments = dropLastArgument(arguments);
        }
    }

    /**
     * Drops the last formatting argument, which is the throwable.
     */
    static Object[] dropLastArgument(Object[] oa) {
        // A throwable given with a null or empty argument array is rejected with
        // IllegalStateException; otherwise {"a", ex} becomes {"a"}, and a one-element array
        // becomes empty.
        if (oa == null || oa.length == 0) {
            throw new IllegalStateException("non-sensical empty or null argument array");
        }

        final int trimmedLength = oa.length - 1;
        final Object[] trimmed = new Object[trimmedLength];

        System.arraycopy(oa, 0, trimmed, 0, trimmedLength);

        return trimmed;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
