/*
 * Checked exception type declaring no members beyond those inherited from Exception.
 */
package com.talnolio.javarebel;

public final class RebelCheckedException extends Exception
{

}
