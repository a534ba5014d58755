/*
 * Carries one class, its internal name and the shared transformer to a pool thread, which hands
 * them to BootstrapManager.transformClass.
 */
package com.talnolio.javarebel;

class TransformTask implements Runnable {
    
    final ClassTransformer2 transformer;
    final Class clazz;
    final String className;
    final BootstrapManager manager;

    TransformTask(BootstrapManager manager, ClassTransformer2 transformer, Class clazz, String className) {
        this.manager = manager;
        this.transformer = transformer;
        this.clazz = clazz;
        this.className = className;
    }

    @Override
    public void run() {
        BootstrapManager.transformClass(transformer, clazz, className);
    }
}
