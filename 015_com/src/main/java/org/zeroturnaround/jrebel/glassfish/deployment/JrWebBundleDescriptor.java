/*
 * Combines the JrBundleDescriptor, JrClear and JrRestore contracts into one type, adding no
 * methods of its own.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.jrebel.glassfish.JrClear;
import org.zeroturnaround.jrebel.glassfish.JrRestore;

public interface JrWebBundleDescriptor extends JrBundleDescriptor, JrClear, JrRestore {

}
