package com.talnolio.javarebel;

/**
 * Empty final subclass of {@link DefaultVisitor}.
 * 
 * @see DefaultVisitor
 */
public final class DefaultVisitorStub extends DefaultVisitor {}
