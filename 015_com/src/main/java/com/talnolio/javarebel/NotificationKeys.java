/*
 * Parameter names used for the fields of an IDE notification request.
 */
package com.talnolio.javarebel;

class NotificationKeys {
    static final String LEVEL = "level";
    static final String MESSAGE = "message";
    static final String SUBTYPE = "subtype";
    static final String TITLE = "title";
    static final String TYPE = "type";

    private NotificationKeys() {
    }
}
