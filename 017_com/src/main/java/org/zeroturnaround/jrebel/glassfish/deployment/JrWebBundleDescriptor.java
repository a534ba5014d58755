/*
 * Declares a web bundle descriptor that joins the clear, restore and bundle descriptor contracts
 * without adding methods of its own.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.jrebel.glassfish.JrClear;
import org.zeroturnaround.jrebel.glassfish.JrRestore;

public interface JrWebBundleDescriptor extends JrClear, JrRestore, JrBundleDescriptor {

}
