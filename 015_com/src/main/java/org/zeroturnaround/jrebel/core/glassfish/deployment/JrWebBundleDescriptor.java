/*
 * Combines the bundle-descriptor, JrClear and JrRestore contracts without adding any methods of
 * its own.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

import org.zeroturnaround.jrebel.glassfish.JrClear;
import org.zeroturnaround.jrebel.glassfish.JrRestore;

public interface JrWebBundleDescriptor extends JrBundleDescriptor, JrClear, JrRestore {
}
