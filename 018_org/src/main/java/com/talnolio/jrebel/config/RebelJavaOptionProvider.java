/*
 * Supplies extra JVM arguments for processes the IDE launches. getJavaOptions uses the starter
 * type to decide whether to add anything. getJrebelJavaArgs checks the enable switch and picks the
 * configured agent, falling back to the embedded one when the external jar is invalid. It then
 * asks that agent for installation arguments for the target VM and appends the debugger flag and
 * the IDE environment properties. A failure while building the agent arguments yields no arguments
 * at all, so the process starts without the agent.
 */
package com.talnolio.jrebel.config;

import com.talnolio.jrebel.config.util.ConfigurationUtil;
import com.talnolio.jrebel.config.util.InvalidExternalAgentException;
import com.talnolio.jrebel.config.util.VmInstallAdapter;
import com.talnolio.jrebel.util.Logger;

import java.util.ArrayList;
import java.util.List;

import oracle.jdeveloper.runner.JRunProcess;
import oracle.jdeveloper.runner.JStarter;
import oracle.jdeveloper.runner.JavaOptionProvider;
import oracle.jdeveloper.server.lifecycle.ide.WlsStarter;

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class RebelJavaOptionProvider extends JavaOptionProvider {

    private static final Log log = Log.getInstance(RebelJavaOptionProvider.class);
    private static final String JVM_ARG_ENABLE_DEBUGGER = "-Drebel.debugger_integration=true";

    @Override
    public String[] getJavaOptions(JRunProcess jRunProcess) {
        final RebelIdePreferences rebelProperties = ConfigurationUtil.getRebelIdePreferences();

        // Server starters get arguments only while the process can start but cannot yet be
        // terminated.
        if (jRunProcess.getStarter() instanceof WlsStarter) {
            if (jRunProcess.canStart() && !jRunProcess.canTerminate()) {
                return getJrebelJavaArgs(rebelProperties, jRunProcess);
            }
        } else if (jRunProcess.getStarter() instanceof JStarter) {
            // Plain Java starters always get the arguments; any other starter type gets an empty
            // array.
            return getJrebelJavaArgs(rebelProperties, jRunProcess);
        }
        return new String[0];
    }

    private String[] getJrebelJavaArgs(RebelIdePreferences rebelProperties, JRunProcess jProcess) {
        if (!isJrebelEnabled(rebelProperties)) {
            Logger.debug("JRebel disabled.");
            return new String[0];
        }

        Logger.debug("JRebel enabled.");

        // Include start-options to JVM parameters
        final JRebel selectedAgent = getAgent(rebelProperties);

        final VmInstallAdapter vm = new VmInstallAdapter(jProcess);
        log.debug("Starting up process in vm {}", vm.getDetailedVersion());
        final List<String> result = new ArrayList<String>();

        try {
            // Only the additions from the returned changes are applied here.
            final ArgChanges changes = selectedAgent.getInstallationArgs(vm, ProgressMonitor.NONE);
            for (IArgument arg : changes.additions) {
                result.add(arg.asString(ArgFormatter.ID));
            }
        } catch (Exception e) {
            log.error("Failed to add JRebel agent to startup arguments", e);
            // Returns an empty array rather than a partial list, so the JVM never receives an
            // incomplete set of agent arguments.
            return new String[0];
        }

        if (rebelProperties.isEnableDebuggerSupport()) {
            result.add(JVM_ARG_ENABLE_DEBUGGER);
            Logger.debug("Debugger integration is enabled");
        }

        // Added after the agent arguments as entries such as "-Drebel.env.ide=value"; a missing
        // setting is concatenated as the text "null".
        result.addAll(getEnvironmentProperties());

        return result.toArray(new String[result.size()]);
    }

    private JRebel getAgent(RebelIdePreferences rebelProperties) {
        JRebel selectedAgent;
        try {
            selectedAgent = ConfigurationUtil.getConfiguredJRebel(rebelProperties);
        } catch (InvalidExternalAgentException e) {
            log.error("Could not use external agent", e);

            // Falling back to the embedded agent means the launch still gets agent arguments.
            selectedAgent = ConfigurationUtil.getGriffinJRebelJar();
        }
        return selectedAgent;
    }

    private List<String> getEnvironmentProperties() {
        final List<String> result = new ArrayList<String>();

        final JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
        result.add("-Drebel.env.ide=" + settings.getProperty("rebel.env.ide"));
        result.add("-Drebel.env.ide.product=" + settings.getProperty("rebel.env.ide.product"));
        result.add("-Drebel.env.ide.version=" + settings.getProperty("rebel.env.ide.version"));
        result.add("-Drebel.env.ide.plugin.version=" + settings.getProperty("rebel.env.ide.plugin.version"));
        result.add("-Drebel.base=" + JRebelConfiguration.getConfigurationDirectory());
        return result;
    }

    private boolean isJrebelEnabled(RebelIdePreferences rebelProperties) {
        return EnableDisableJrebelController.isJrebelEnabled();
    }
}
