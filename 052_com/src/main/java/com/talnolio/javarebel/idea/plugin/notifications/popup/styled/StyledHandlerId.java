package com.talnolio.javarebel.idea.plugin.notifications.popup.styled;

/**
 * Popup type ids, used as keys in the handler map of StyledBalloonFactory.
 */
public class StyledHandlerId {

    /**
     * Notification about new promotions that can be taken advantage of
     */
    public static final int PROMOTIONAL_NOTIFICATION = 1005;

}
