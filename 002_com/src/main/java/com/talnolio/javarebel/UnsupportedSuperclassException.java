/*
 * Checked signal that a reloaded supertype cannot be extended; transform substitutes replacement
 * bytes.
 */
package com.talnolio.javarebel;

class UnsupportedSuperclassException
  extends Exception
{
  private static final long serialVersionUID = 1L;
}
