/*
 * Adds no members; it only names a subtype of SocketCreator.
 */
package com.talnolio.javarebel;

public interface ConnectionSocketFactory extends SocketCreator {

}
