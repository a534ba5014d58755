/*
 * Checked signal that loadClass could not find or link a class.
 */
package com.talnolio.javarebel;

class ClassLookupException
  extends Exception
{
  private static final long serialVersionUID = 1L;
}
