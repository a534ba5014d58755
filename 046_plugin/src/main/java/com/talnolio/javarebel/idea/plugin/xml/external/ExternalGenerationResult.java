/*
 * Result codes for external rebel.xml generation; only UNSUPPORTED counts as undetected.
 */
package com.talnolio.javarebel.idea.plugin.xml.external;

public enum ExternalGenerationResult {
    OK, UNSUPPORTED, MISSING_PLUGIN, FAILED;

    public boolean detected() {
        return this != UNSUPPORTED;
    }
}
