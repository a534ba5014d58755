/*
 * Callback that the manager applies to each registered remoting app.
 */
package com.talnolio.javarebel;

interface RemotingAppVisitor
{
    public void visit(RemotingAppImpl remotingApp);
}
