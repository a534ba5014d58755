/*
 * Enumerates the four ways the product can be activated, each carrying a display label that
 * getFriendlyName returns for user-facing text.
 */
package com.talnolio.jrebel.conf.model;

public enum ActivationType {

    SELECTION_LICENSE_FILE("License file licensing"),
    SELECTION_EVALUATION("Evaluation license"),
    SELECTION_MYJREBEL("myJRebel"),
    SELECTION_LICENSE_SERVER("local license server");

    private String friendlyName;

    ActivationType(String _friendlyName) {
        this.friendlyName = _friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

}
