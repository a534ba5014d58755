/*
 * Visitor that removes a class loader name from each remoting app holding it. If that leaves the
 * app with no names and no servlet contexts, it asks the manager to remove the app.
 */
package com.talnolio.javarebel;

class ClassLoaderUnregistrar implements RemotingAppVisitor {
    final String name;
    final RemotingManagerImpl owner;

    ClassLoaderUnregistrar(RemotingManagerImpl owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    public void visit(RemotingAppImpl remotingApp) {
        if (remotingApp.getNames().remove(name)) {
            RemotingManagerImpl.logger.log("Un-registering classloader '" + name + "' with " + remotingApp.getRemotingId());

            if (remotingApp.getNames().isEmpty() && remotingApp.getServletContexts().isEmpty()) {
                owner.removeIfUnused(remotingApp);
            }
        }
    }
}
