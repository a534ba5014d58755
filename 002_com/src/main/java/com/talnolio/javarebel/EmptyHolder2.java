package com.talnolio.javarebel;

/**
 * Declares no members and no behaviour of its own.
 */
class EmptyHolder2 {
}
