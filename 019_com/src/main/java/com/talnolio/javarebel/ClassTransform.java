/*
 * Declares what a transform does: it processes an HttpRequestView, reports a result, rewrites a
 * ClassInput into a ClassOutput, names itself and closes.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public interface ClassTransform {

  public void process(HttpRequestView request) throws ProcessingException;

  public HttpRequestView getResult();

  public void transform(ClassInput input, ClassOutput output) throws ProcessingException, IOException;

  public String getName();

  public void close();
}
