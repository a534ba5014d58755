/*
 * JDBC query listener that also reports whether it should be registered at all.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.jdbc.JdbcIntegrationListener;

interface PromotionListener extends JdbcIntegrationListener {
    boolean isActive();
}
