package com.talnolio.reload;

class CacheWriter implements Runnable {

    final ClassDefinitionCache owner;

    CacheWriter(ClassDefinitionCache owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // Runs until interrupted. writeEntry logs IOExceptions itself, so one failed write
            // does not stop the loop.
            while (true) {
                owner.writeEntry(owner.writeQueue.take());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
