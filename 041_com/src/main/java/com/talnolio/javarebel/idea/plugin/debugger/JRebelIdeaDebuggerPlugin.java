/*
 * Configures the shared JDI helper library when the IDE starts, then hooks the JDK's debugger
 * entry point. initComponent first installs a Configuration subclass. Its fixed answers turn on
 * asynchronous attach, debugger-thread resumption and event pumping, and its other methods supply
 * IDE and plugin version text, a log factory and a file for JDI exceptions. It then replaces the
 * private static vmm field of com.sun.tools.jdi.VirtualMachineManagerImpl with the wrapper built
 * by JRWrapper, so later reads of that field get the wrapped manager.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.extensions.PluginId;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelIdeaDebuggerPlugin implements ApplicationComponent {

    private static final String JDI_EXCEPTIONS_FILE = "intellij.jdi.exception.log";

    public void initComponent() {

        Configuration.setInstance(new Configuration() {
            @Override
            public long ideIdentificationAsCode() {
                return 288230376151711744L;
            }

            @Override
            public boolean asyncAttach() {
                return true;
            }

            @Override
            public boolean mustResumeDebuggerThread() {
                return true;
            }

            @Override
            public LoggerFactory getLoggerFactory() {
                // Logging is enabled only when the custom JRebel property
                // rebel.idea_debugger_logging is exactly the string true. A missing property or
                // any other value leaves setEnabled uncalled and the factory at its default.
                IntellijLoggerFactory logFactory = new IntellijLoggerFactory();
                String rebelConf = JRebelConfiguration.getDefault().getCustomProperty("rebel.idea_debugger_logging");
                if (rebelConf != null && rebelConf.equals("true")) {
                    logFactory.setEnabled(true);
                }
                return logFactory;
            }

            @Override
            public String ideIdentification() {
                // Yields text of the form version name, space, build string, then " JRebel plugin:
                // " and the plugin version from the descriptor registered under the id
                // JRebelPlugin.
                IdeaPluginDescriptor pluginDescriptor = PluginManager.getPlugin(PluginId.getId("JRebelPlugin"));
                return ApplicationInfo.getInstance().getVersionName() + " " + ApplicationInfo.getInstance().getBuild().asString() + " JRebel plugin: " + pluginDescriptor.getVersion();
            }

            @Override
            public File getFileToLogJDIExceptions() {
                // The exception log sits directly in the JRebel user home directory under the
                // fixed name declared above.
                return new File(JRebelCommon.getUserHomeDir(), JDI_EXCEPTIONS_FILE);
            }

            @Override
            public boolean pumpEvents() {
                return true;
            }
        });

        try {
            // JDI: replace the VirtualMachineManager singleton with a wrapped one
            Class c = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
            Method m = c.getDeclaredMethod("virtualMachineManager");
            // Invoking the static accessor with a null target returns the JDK's manager instance,
            // so the wrapper receives a real manager before the field is overwritten.
            Object vmm = m.invoke(null);

            Field f = c.getDeclaredField("vmm");
            // The field is private, so access checks must be lifted before writing it. set can
            // take a null target because the field is static.
            f.setAccessible(true);
            f.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disposeComponent() {
    }

    @NonNls
    @NotNull
    public String getComponentName() {
        return "JRebelIdeaDebuggerPlugin";
    }

}
