/*
 * Reads the IDE name, IDE version and plugin version from the shared JRebelClientAdapter's client
 * settings on each call, keeping no state of its own.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeInfoProviderImpl {

    public String getIdeName() {
        return JRebelClientAdapter.getInstance().getClientSettings().getIdeName();
    }

    public String getIdeVersion() {
        return JRebelClientAdapter.getInstance().getClientSettings().getIdeVersion();
    }

    public String getIdePluginVersion() {
        return JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
    }

}
