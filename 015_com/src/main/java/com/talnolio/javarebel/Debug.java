package com.talnolio.javarebel;

/**
 * Debug switches of the stack trace handling, read once like RebelFlags.
 */
public class Debug {

  /**
   * When on, a frame on a synthetic line number that calls into a lambda form is kept and marks
   * the reflective frames after it for skipping (see StackTraceFilter.filterStackTrace).
   */
  public static final String LAMBDA_FORM_MARKING_KEY = "rebel.lambda_form_marking";

  private static final boolean lambdaFormMarking = PluginConfig.getSetting(LAMBDA_FORM_MARKING_KEY, false);

  public static boolean isLambdaFormMarkingEnabled() {
    return lambdaFormMarking;
  }
}
