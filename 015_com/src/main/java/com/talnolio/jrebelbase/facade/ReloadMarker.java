/*
 * Declares an empty package-private class with no members.
 */
package com.talnolio.jrebelbase.facade;

class ReloadMarker {
}
