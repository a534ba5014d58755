package com.talnolio.javarebel;

/**
 * Declares no members, so it offers nothing beyond its type.
 */
class Marker2 {
}
