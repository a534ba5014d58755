/*
 * Lets an object that implements it hand out its RebelServletContext.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface JrServletContextProvider {

    RebelServletContext jrGetServletContext();
}
