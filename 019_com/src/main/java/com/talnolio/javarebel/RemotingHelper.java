/*
 * An empty package-private class declaring no members.
 */
package com.talnolio.javarebel;

class RemotingHelper
{
}
