/*
 * Maps ServerEdition names to script templates, filled once in the static block; only the TOMCAT
 * and WILDFLY names resolve.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

public class ServerRegistry
{
    public static final HashMap<String, ServerScripts> servers;
    
    static {
        servers = new HashMap<String, ServerScripts>();
        ServerRegistry.servers.put(ServerEdition.TOMCAT.name(), new TomcatScripts());
        ServerRegistry.servers.put(ServerEdition.WILDFLY.name(), new WildflyScripts());
    }
}
