package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.Resource;

/**
 * A resource whose bytes may need to be regenerated.
 */
public interface SensitiveResource extends Resource {

    /**
     * Notifies the resource that generation of new bytes has been requested.
     */
    void requestRefresh();

}
