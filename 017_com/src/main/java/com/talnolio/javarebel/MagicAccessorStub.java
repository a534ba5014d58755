/*
 * Empty subclass that adds no members, so all it offers comes from RebelInternalMagicAccessor.
 */
package com.talnolio.javarebel;

import sun.reflect.RebelInternalMagicAccessor;

public class MagicAccessorStub extends RebelInternalMagicAccessor {
}
