/*
 * An application component that, on start, installs a Configuration for the debugger library and
 * then puts a wrapped object in place of the JDK's JDI VirtualMachineManager singleton. The
 * configuration is installed first, so it is already set when the wrapper is created. The
 * anonymous Configuration tells the library to resume the debugger thread and pump events,
 * supplies a text description and a numeric code for the IDE, and supplies a stdout logger
 * factory. After the swap, code that reads the static field through the JDI manager class gets the
 * wrapped object.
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
import com.talnolio.jdi.util.log.StdOutLoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelIdeaDebuggerPlugin implements ApplicationComponent {

  public void initComponent() {
    Configuration.setInstance(new Configuration() {
      public boolean mustResumeDebuggerThread() {
        return true;
      }

      public LoggerFactory getLoggerFactory() {
        LoggerFactory lf = new StdOutLoggerFactory();
        // Logging is switched on only when the custom property is exactly "true". A missing
        // property or any other value leaves the factory's enabled flag as it was, and each call
        // returns a new factory.
        String propVal = JRebelConfiguration.getDefault().getCustomProperty("rebel.idea_debugger_logging");
        if (propVal != null && propVal.equals("true")) {
          StdOutLoggerFactory.setEnabled(true);
        }
        return lf;
      }

      public long ideIdentificationAsCode() {
        return 0x0400000000000000L;
      }

      public String ideIdentification() {
        IdeaPluginDescriptor pluginDescriptor = PluginManager.getPlugin(PluginId.getId("JRebelPlugin"));
        // The text is the IDE version name, then the build string, then the version of the plugin
        // whose id is "JRebelPlugin".
        return ApplicationInfo.getInstance().getVersionName() + " " + ApplicationInfo.getInstance().getBuild().asString() + " JRebel plugin: " + pluginDescriptor.getVersion();
      }

      public boolean pumpEvents() {
        return true;
      }
    });
    Object vmm;

    try {
      // replace the JDI virtual machine manager singleton with a wrapped one
      Class virtualMachineManagerImpl = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl");
      // The static accessor supplies the manager object that gets wrapped, and reflection is used
      // because JDK internals are reached by class name.
      Method m = virtualMachineManagerImpl.getDeclaredMethod("virtualMachineManager");
      vmm = m.invoke(null);

      Field vmmField = virtualMachineManagerImpl.getDeclaredField("vmm");
      // setAccessible lets reflection write the static field whatever its access modifier is.
      vmmField.setAccessible(true);
      vmmField.set(null, JRWrapper.wrapVirtualMachineManager(vmm));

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
