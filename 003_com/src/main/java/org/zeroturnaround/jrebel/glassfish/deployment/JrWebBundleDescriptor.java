/*
 * Web bundle descriptor contract that combines clear, restore and bundle-descriptor operations
 * without declaring any methods of its own.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.jrebel.glassfish.JrClear;
import org.zeroturnaround.jrebel.glassfish.JrRestore;

public interface JrWebBundleDescriptor extends JrClear, JrRestore, JrBundleDescriptor {

}
