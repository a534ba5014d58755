/*
 * Declares a one-method interface whose implementations answer a single yes-or-no question.
 */
package com.talnolio.javarebel.internalsdk;

public interface ServletContextIntegration {
  boolean hasResourcePathsAssumption();
}
