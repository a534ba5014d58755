/*
 * A method visitor whose signature, collected by SignatureMethodVisitor, is handed to a listener
 * and appended to an optional buffer once visiting ends.
 */
package com.talnolio.javarebel;

/**
 * Passes the collected signature to a listener and/or appends it to a buffer when finished.
 */
public class LoggingClassWriter extends SignatureMethodVisitor
{

  private final ChangeListener2 listener;
  private final StringBuilder output;

  LoggingClassWriter( MethodVisitor createDelegate, ChangeListener2 listener, StringBuilder output )
  {
    super( createDelegate, new StringBuilder(), null );
    this.output = output;
    this.listener = listener;
  }

  public LoggingClassWriter( MethodVisitor createDelegate, ChangeListener2 listener )
  {
    this( createDelegate, listener, null );
  }

  @Override
  public void visitEnd()
  {
    // super.visitEnd runs first so the signature is complete before it is passed on; a null
    // listener or a null output is simply skipped.
    super.visitEnd();
    if ( listener != null ) {
      listener.setReplacement( getSignature() );
    }
    if ( output != null ) {
      output.append( signatureBuilder );
    }
  }

}
