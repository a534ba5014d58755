package com.talnolio.reload;

/**
 * Never returns: runDetectionLoop loops forever and logs every Throwable.
 */
final class ChangeDetectorThread extends Thread {

    ChangeDetectorThread(String name) {
        super(name);
    }

    /**
     * Runs the polling loop on this dedicated thread.
     */
    @Override
    public void run() {
        ClassChangeDetector.runDetectionLoop();
    }
}
