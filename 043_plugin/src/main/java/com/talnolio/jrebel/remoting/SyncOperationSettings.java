package com.talnolio.jrebel.remoting;

/**
 * How one synchronization runs. The default settings synchronize every file that changed since the
 * last synchronization with every server of the project.
 */
public class SyncOperationSettings {
}
