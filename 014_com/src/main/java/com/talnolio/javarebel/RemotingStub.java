/*
 * Empty package-private class with no members or behavior.
 */
package com.talnolio.javarebel;

class RemotingStub
{
}
