/*
 * Runs one low-priority daemon thread that walks all module groups and their versions every half
 * second. For each version it forces state migration of every registered marker, then commits that
 * context's marker registry.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.ArrayCollection;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.facade.FieldStateAccess;

import java.util.Collection;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * Collect unmigrated intermediate marked instances.
 * Collector migrates old field values.
 */
public class IntermediateCollector extends Thread {

    /**
     * Created through a factory that runs without the security manager.
     */
    private static final IntermediateCollector instance = createThread();

    private static IntermediateCollector createThread() {
        return SecurityController.doWithoutSecurityManager(new IntermediateCollectorFactory());
    }

    /**
     * Synchronized so two callers cannot both call start, which throws the second time it is
     * called on the same thread.
     */
    public static synchronized void ensureStarted() {
        if (!instance.isAlive()) {
            instance.start();
        }
    }

    IntermediateCollector() {
        super("rebel-intermediate-collector");
        setDaemon(true);
        setContextClassLoader(null);
        setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
        // A fixed 500 ms pause separates passes.
        long sleepTime = 500;
        while (true) {
            // A throwable anywhere, including an interrupt during sleep, abandons the rest of the
            // current pass; the next pass starts after the pause.
            try {
                Thread.sleep(sleepTime);

                for (ReloadModuleGroup module : ReloadSupport.getManagers()) {
                    if (module == null) {
                        continue;
                    }
                    collectFrom(module);
                }
            } catch (Throwable e) {
                // keep collecting despite any failure
            }
        }
    }

    private void collectFrom(ReloadModuleGroup managerGroup) {
        for (MarkerContext manager : managerGroup.getVersions()) {
            migrateAll(manager);
        }
    }

    private void migrateAll(MarkerContext context) {
        // Markers are copied first so migration does not iterate the live registry. commit runs
        // only after all of them.
        Collection<?> values = new ArrayCollection<Object>(context.getMarkerRegistry().keys());
        for (Object marker : values) {
            FieldStateAccess.forceStateMigrate((VersionedBase) marker, false);
            // Yields between markers so that migration at minimum priority gives way to other
            // threads.
            Thread.yield();
        }
        context.getMarkerRegistry().commit();
    }

}
