/*
 * Empty class whose only shown use is as an ignored UsageRecord constructor argument, passed as
 * null.
 */
package com.talnolio.javarebel;

class ConstructorMarker2 {
}
