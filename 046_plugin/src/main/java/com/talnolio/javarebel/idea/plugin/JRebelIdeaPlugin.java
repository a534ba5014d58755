/*
 * Application-level JRebel component that sets up process-wide plugin state once and then reacts
 * to each opened project. The constructor installs shared singletons and license listeners, starts
 * debugger setup on a pooled thread, and starts a daemon thread that waits until ten seconds pass
 * with no new project opening. Only then does it resume license notifications and set
 * pluginFinishedLoading. projectOpened pushes that deadline back, subscribes project listeners,
 * creates per-project services and loads brokers in the background. The delayedStartup field is
 * shared state: it becomes null once loading has finished or the component is disposed.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.compiler.server.BuildManagerListener;
import com.intellij.execution.services.ServiceEventListener;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.xdebugger.XDebuggerManager;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.actions.SynchronizeProjectAction;
import com.talnolio.javarebel.idea.plugin.broker.ui.BrokerServiceViewContributor;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerConfiguration;
import com.talnolio.javarebel.idea.plugin.console.IntellijJRebelConsoleLogger;
import com.talnolio.javarebel.idea.plugin.debugger.JRebelIdeaDebuggerPlugin;
import com.talnolio.javarebel.idea.plugin.extinstaller.ExtInstallerComponent;
import com.talnolio.javarebel.idea.plugin.facet.FacetSyncService;
import com.talnolio.javarebel.idea.plugin.feature.autocompile.BuildManagerTracker;
import com.talnolio.javarebel.idea.plugin.guide.SetupGuide;
import com.talnolio.javarebel.idea.plugin.module.RebelModuleManager;
import com.talnolio.javarebel.idea.plugin.notifications.nps.NPSIdeaComponent;
import com.talnolio.javarebel.idea.plugin.runner.ExecutionTopicRepublishing;
import com.talnolio.javarebel.idea.plugin.runner.JRebelDebugRunnerCommon;
import com.talnolio.javarebel.idea.plugin.runner.JRebelDebuggerManagerListener;
import com.talnolio.javarebel.idea.plugin.runner.JRebelRunnerCommon;
import com.talnolio.javarebel.idea.plugin.runner.api.RunnerCommonInstances;
import com.talnolio.javarebel.idea.plugin.runner.args.ProjectsPathProvider;
import com.talnolio.javarebel.idea.plugin.settings.IntellijProxyProvider;
import com.talnolio.javarebel.idea.plugin.ui.IntellijNewUISupport;
import com.talnolio.javarebel.idea.plugin.ui.IntellijThemeSupport;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.update.UpdateListener;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlChangeManager;
import com.talnolio.javarebel.idea.plugin.xml.external.RebelXmlGenerationMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.ThemeSupport;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;

public class JRebelIdeaPlugin implements Disposable {

    private static final Log log = Log.getInstance(JRebelIdeaPlugin.class);

    public static final String PLUGIN_STARTUP_THREAD_NAME = "rebel-intellij-startup";

    /**
     * Set to true only by onIdeProbablyFinishedLoading, and never reset. It is volatile so threads
     * other than the startup thread see the change.
     */
    public static volatile boolean pluginFinishedLoading = false;

    /**
     * compareAndSet lets only the first projectOpened call on this instance initialise the license
     * notifier and save proxy settings, even if projects open at the same time.
     */
    private AtomicBoolean firstProjectOpened = new AtomicBoolean();

    private final IntellijCommonStartup commonStartup;

    /**
     * Static, so tasks registered from anywhere are held outside any one instance until dispose
     * runs and clears them.
     */
    private static final List<Runnable> toCleanupOnDispose = Collections.synchronizedList(new ArrayList<>());
    
    /**
     * A null value means startup has finished or the component was disposed. It is volatile
     * because the startup thread polls it while other threads null it.
     */
    private volatile IntellijDelayedStartup delayedStartup;

    public JRebelIdeaPlugin() {
        this.commonStartup = new IntellijCommonStartup();
        this.delayedStartup = new IntellijDelayedStartup();
        log.debug("JRebelIdeaPlugin()");
        try {
            ThemeSupport.setInstance(new IntellijThemeSupport());
            // The JRebel run and debug runners delegate to these.
            RunnerCommonInstances.init(new JRebelRunnerCommon(), new JRebelDebugRunnerCommon());
            commonStartup.start();
            JHyperLabel.setDefaultColourProvider(UiUtil::getHyperlinkColour);
            // Notifications stay suspended until onIdeProbablyFinishedLoading resumes them, so
            // none appear while the IDE is still loading.
            LicenseNotifier.getInstance().suspendNewNotifications();
            Watcher.listenForRealLicenseStatus(SynchronizeProjectAction::updateLicenseStatus);
            // Every real license status change makes the default JRebel configuration initialise
            // again.
            Watcher.listenForRealLicenseStatus((status) -> reinitConfiguration());
            UpdateListener.switchToEmbeddedIfRequired();
            RebelXmlGenerationMetrics.scheduleStatusMessage();
            // Runs off the constructing thread so construction does not wait for the debugger;
            // dispose calls the matching stop.
            ApplicationManager.getApplication().executeOnPooledThread(() -> {
                JRebelIdeaDebuggerPlugin.init();
                log.debug("debugger initialized");
            });
            new NPSIdeaComponent();
            IntellijJRebelConsoleLogger.getInstance();
        } catch (Throwable e) {
            // Every failure is logged and then rethrown unchecked, with checked throwables
            // wrapped, so construction of the component fails.
            log.error("JRebelIdeaPlugin() init issue: " + e.getMessage(), e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            throw new RuntimeException(e);
        }
        log.debug("JRebelIdeaPlugin() done");
        
        // Launch some startup actions in separate thread
        delayedStartup.start();
    }

    public void projectOpened(@NotNull Project project) {
        log.debug("projectOpened() " + project);
        // While startup is still waiting, each opened project pushes the ten-second quiet-period
        // deadline forward again. After startup has finished this step is skipped.
        if (delayedStartup != null) {
            delayedStartup.delayMore();
        }

        // May return null. The guide is shown further down only when it is non-null and the IDE is
        // not headless.
        SetupGuide setupGuide = SetupGuide.forProject(project);

        if (firstProjectOpened.compareAndSet(false, true)) {
            LicenseNotifier.init();
            IntellijProxyProvider.getInstance().saveSettingsAsync();
        }

        MessageBusConnection connection = project.getMessageBus().connect();
        connection.subscribe(RebelXmlChangeManager.XML_CHANGE, new RebelXmlChangeManager.XmlChangeListener());
        // The flag is on by default, so the debugger listener is added unless the setting turns it
        // off.
        if (RebelConf.getBooleanOrDefault("rebel.ide.intellij.suppress_hotswap_dialog", true)) {
            connection.subscribe(XDebuggerManager.TOPIC, new JRebelDebuggerManagerListener());
        }
        connection.subscribe(BuildManagerListener.TOPIC, new BuildManagerTracker());
        // These getInstance calls exist to create the per-project services as soon as the project
        // opens.
        RebelXmlChangeManager.getInstance(project);
        ProjectsPathProvider.getInstance(project);
        ExecutionTopicRepublishing.registerListener(project);
        if (RebelConf.getBooleanOrDefault("rebel.ide.intellij.facet_xml_sync", true)) {
            FacetSyncService.getInstance(project);
        }
        RebelModuleManager.getInstance(project);

        if (setupGuide != null && !ApplicationManager.getApplication().isHeadlessEnvironment()) {
            setupGuide.show();
        }

        log.debug("project loaded, starting to load brokers");
        // The task cannot be cancelled (false). After the brokers load, a reset event for the
        // broker service view is published on the project bus so the UI redraws with the loaded
        // brokers.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "Loading JRebel Brokers", false) {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                BrokerConfiguration.load();
                log.debug("brokers loaded and registered, refreshing UI");
                project.getMessageBus().syncPublisher(ServiceEventListener.TOPIC).handle(ServiceEventListener.ServiceEvent.createResetEvent(BrokerServiceViewContributor.class));
            }
        });
    }

    @NotNull
    public String getComponentName() {
        return "JRebelIdeaPlugin";
    }

    public static IdeaPluginDescriptor pluginDescriptor() {
        // Returns null when no plugin with this id is installed.
        return PluginManagerCore.getPlugin(PluginId.getId("JRebelPlugin"));
    }

    public static String getVersion() {
        IdeaPluginDescriptor plugin = JRebelIdeaPlugin.pluginDescriptor();
        // Returns the literal text "null" instead of a null reference when the descriptor is
        // missing.
        return plugin != null ? plugin.getVersion() : "null";
    }

    private void reinitConfiguration() {
        JRebelConfiguration.getDefault().init();
    }

    /**
     * Called from the startup thread after it has finished waiting. The early return makes this a
     * no-op once dispose has nulled delayedStartup or an earlier run has finished.
     */
    private void onIdeProbablyFinishedLoading() {
        if (delayedStartup == null) {
            return;
        }
        log.debug("JRebelIdeaPlugin IDE seems to have finished loading");

        log.debug("Try to auto-activate if needed");
        // Any suspended notification is purged before the activation dialog opens, and only then
        // are new notifications resumed, so the purged one is not shown on top of the dialog.
        if (ExtInstallerComponent.getInstance().isCustomInstallerWithEmailMissing()) {
            LicenseNotifier.getInstance().purgeSuspendedNotification();
            ExtInstallerComponent.getInstance().launchActivationDialog();
        }
        LicenseNotifier.getInstance().resumeNewNotifications();
        IntellijNewUISupport.doInitActions();
        pluginFinishedLoading = true;
        // Clearing the field stops later projectOpened calls from delaying anything and marks
        // startup as done.
        delayedStartup = null;
    }

    /**
     * Waits on its own thread for a quiet period after IDE start, then runs the finishing steps
     * once.
     */
    private class IntellijDelayedStartup implements Runnable {
        /**
         * An absolute epoch-millisecond deadline. It is read and written only through the two
         * synchronized methods, because projectOpened threads write it while the startup thread
         * reads it.
         */
        private long finishLoadingAt;

        void start() {
            Thread thread = new Thread(this, PLUGIN_STARTUP_THREAD_NAME);
            // A daemon thread, so this wait never keeps the JVM alive on its own.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void run() {
            try {
                log.debug("JRebelIdeaPlugin start waiting");
                delayMore();
                // The loop ends when the deadline passes, when the thread is interrupted, or when
                // dispose nulls the field. For example, starting at t=0 sets the deadline to 10s;
                // a project opening at t=3s moves it to 13s, and the one-second polls exit at
                // about 14s.
                while (!isDelayedLoadingProbablyFinished() && !Thread.currentThread().isInterrupted() && JRebelIdeaPlugin.this.delayedStartup != null) {
                    try {
                        log.debug("JRebelIdeaPlugin wait loading");
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                    } catch (InterruptedException e) {
                        log.error(e);
                        // Restores the interrupt flag so the loop condition sees it and stops
                        // waiting.
                        Thread.currentThread().interrupt();
                    }
                }
                // Reached on every exit path of the loop. If the component was disposed, this call
                // returns early.
                onIdeProbablyFinishedLoading();
                
                // Log open projects and their modules once
                Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
                log.debug("We have "+openProjects.length+" open projects");
                for (Project project : openProjects) {
                    log.debug("project: "+project+", isDisposed="+project.isDisposed());
                    if (!project.isDisposed()) {
                        for (Module module : ModuleManager.getInstance(project).getModules()) {
                            log.debug("module: "+module.getName());
                        }
                    }
                }
                
                log.debug("JRebelIdeaPlugin start done");
            } catch (Throwable e) {
                // Failures are only logged, because there is no caller on this thread to report
                // them to.
                log.warn("JRebelIdeaPlugin start issue: " + e.getMessage(), e);
            }
        }

        private synchronized boolean isDelayedLoadingProbablyFinished() {
            return System.currentTimeMillis() > finishLoadingAt;
        }
        
        private synchronized void delayMore() {
            // Each call replaces the deadline with now plus ten seconds; calls do not add up.
            finishLoadingAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        }
    }

    @Override
    public void dispose() {
        log.debug("JRebelIdeaPlugin dispose start");
        // Nulled first so that the startup loop stops and onIdeProbablyFinishedLoading skips its
        // work.
        delayedStartup = null;
        commonStartup.stop();
        JRebelIdeaDebuggerPlugin.stop();
        // Tasks run in the order they were registered. The list is then cleared so no task runs
        // twice.
        for (Runnable r : toCleanupOnDispose) {
            r.run();
        }
        toCleanupOnDispose.clear();
        RebelImage.clearCache();
        log.debug("JRebelIdeaPlugin dispose done");
    }

    /**
     * The task runs once, at the next dispose.
     */
    public static void registerCleanupOnDispose(Runnable r) {
        toCleanupOnDispose.add(r);
    }
}
