/*
 * Adapts a RebelServletContext into a ServletContextWrapper for callers.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

interface ServletContextProvider {
    ServletContextWrapper provide(RebelServletContext context);
}
