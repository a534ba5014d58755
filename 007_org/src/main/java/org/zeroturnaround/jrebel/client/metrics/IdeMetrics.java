/*
 * Periodically counts the IDE's modules that have JRebel enabled and stores that count in the
 * integer preference "ide.projects-with-jrebel". init must be called after IdeInstance has been
 * set up, or it throws. It starts one repeating task on a single-thread scheduler that runs first
 * after five minutes and then every sixty minutes. The static running flag makes any later init
 * call log a warning with a stack trace and return without scheduling a second task.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeMetrics {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeMetrics.class);

    private static final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set once init has scheduled the task and never cleared here, so the guard holds for the life
     * of the class.
     */
    private static boolean running = false;

    public static void init() {
        log.trace("init");
        if (IdeInstance.getInstance() == null) {
            throw new IllegalStateException("IdeInstance is not initialized");
        }
        if (running) {
            log.warn("metrics has already been initialized before", new Throwable());
            return;
        }
        running = true;
        executorService.scheduleAtFixedRate(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Every Throwable is caught and only traced, because
                                                    // an exception escaping a scheduleAtFixedRate task
                                                    // would cancel all of its later runs.
                                                    try {
                                                        int jRebelEnabedModules = getNumJRebelEnabedModules();
                                                        log.trace("jRebelEnabedModules=" + jRebelEnabedModules);
                                                        PreferencesWrapper.getInstance().getIntegerPref("ide.projects-with-jrebel", 0).setValue(jRebelEnabedModules);
                                                    } catch (Throwable t) {
                                                        log.trace("got unexpected throwable", t);
                                                    }
                                                }
                                            }
                , 5, 60, TimeUnit.MINUTES);
    }

    /**
     * Asks each module for isJRebelEnabled and counts the true answers. For example, three modules
     * with two enabled give 2, and an empty module list gives 0.
     */
    private static int getNumJRebelEnabedModules() {
        List<IdeModule> ideModules = IdeInstance.getInstance().getModules();
        int jRebelEnabledModules = 0;
        for (IdeModule module : ideModules) {
            if (module.isJRebelEnabled()) {
                jRebelEnabledModules++;
            }
        }
        return jRebelEnabledModules;
    }
}
