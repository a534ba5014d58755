package com.talnolio.javarebel.idea.plugin.broker.ui;

/**
 * Names the JRebel brokers' part of the IDE's Services view: service events for this class make the
 * view rebuild the broker nodes from {@link com.talnolio.javarebel.idea.plugin.broker.BrokerService}.
 */
public class BrokerServiceViewContributor {
}
