/*
 * An empty subclass of RebelServletIntegration that adds no members or behaviour of its own.
 */
package com.talnolio.javarebel;

public class CoreStatisticsBase extends RebelServletIntegration {
}
