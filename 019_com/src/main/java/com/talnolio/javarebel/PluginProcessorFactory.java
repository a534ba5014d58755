/*
 * Wraps each given ClassVisitor in a new AppContextCleanerAdapter and keeps the plugin it was
 * constructed with in owner.
 */
package com.talnolio.javarebel;

class PluginProcessorFactory implements TransformerFactory {
    PluginProcessorFactory(JavaRebelIntegrationPlugin owner) {
        this.owner = owner;
    }

    final JavaRebelIntegrationPlugin owner;

    @Override
    public ClassVisitor wrap(ClassVisitor next) {
        return new AppContextCleanerAdapter(next);
    }
}
