/*
 * Visitor that finds each remoting app whose resource configuration equals the given loader and
 * adds the class loader name to that app's name set; other apps are left unchanged.
 */
package com.talnolio.javarebel;

class ClassLoaderRegistrar implements RemotingAppVisitor {
    final Resources loader;
    final String name;
    final RemotingManagerImpl owner;

    ClassLoaderRegistrar(RemotingManagerImpl owner, Resources loader, String name) {
        this.owner = owner;
        this.loader = loader;
        this.name = name;
    }

    public void visit(RemotingAppImpl remotingApp) {
        if (loader.equals(remotingApp.getResourceConf())) {
            RemotingManagerImpl.logger.log("Registering classloader '" + name + "' with " + remotingApp.getRemotingId());
            remotingApp.getNames().add(name);
        }
    }
}
