package com.talnolio.javarebel;

/**
 * This is a placeholder class.
 */
class RebelPlaceholder {
}
