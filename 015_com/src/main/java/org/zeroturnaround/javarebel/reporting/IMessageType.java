package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.ILicensing.SDKLicenseInfo;

/**
 * Determines whether a message type is identified, tracked and sent through a proxy.
 */
public interface IMessageType {
    boolean shouldIdentify(SDKLicenseInfo info);

    /**
     * Also receives preferences, so tracking may depend on stored state.
     */
    boolean shouldTrack(SDKLicenseInfo info, Preferences preferences);

    boolean useProxy();

    String getName();
}
