package com.talnolio.javarebel;

/**
 * Adapter that adds nothing to its base class.
 */
public class DefaultAdapter extends ClassAdapter {

  public DefaultAdapter(ClassVisitor cv) {
    super(cv);
  }
}
