/*
 * Empty public subclass of the sun.reflect accessor class that adds no members.
 */
package com.talnolio.javarebel;

import sun.reflect.RebelInternalMagicAccessor;

public class RebelMagicAccessor extends RebelInternalMagicAccessor {
}
