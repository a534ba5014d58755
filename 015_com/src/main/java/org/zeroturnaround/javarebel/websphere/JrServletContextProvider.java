/*
 * Declares access to the RebelServletContext of an implementing object.
 */
package org.zeroturnaround.javarebel.websphere;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface JrServletContextProvider {

  RebelServletContext jrGetServletContext();

}
