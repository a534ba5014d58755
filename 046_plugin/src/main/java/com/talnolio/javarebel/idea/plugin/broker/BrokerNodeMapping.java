/*
 * Keeps a static map from a string key to a remote-server module. Modules are stored under their
 * JVM id joined directly to their remote id, so a lookup must pass that same joined string. For
 * example, JVM id "j1" with remote id "m2" is stored under "j1m2".
 */
package com.talnolio.javarebel.idea.plugin.broker;

import com.talnolio.javarebel.idea.plugin.broker.ui.model.RemoteServerModule;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class BrokerNodeMapping {

    private static final HashMap<String, RemoteServerModule> remoteServerModulesByRemoteID = new HashMap<>();

    @Nullable
    public static RemoteServerModule getRemoteServerModuleByRemoteID(String remoteID) {
        return remoteServerModulesByRemoteID.get(remoteID);
    }

    public static void registerRemoteServerModule(RemoteServerModule remoteServerModule) {
        // A second registration with the same joined key replaces the earlier module.
        remoteServerModulesByRemoteID.put(remoteServerModule.getJvm().getId() + remoteServerModule.getRemoteId(), remoteServerModule);
    }
}
